/*
 * Holds the server addresses the app calls, as string constants. Each one is BASE_URL plus a
 * script name or folder name, and BASE_URL is Configs.HOST followed by "/api/". The class has no
 * methods and no state other than these strings. Static fields are set once, when the class is
 * first used, so changing Configs.HOST after that does not change any of these values.
 */
package com.jallavex.hifitravels.io;

import com.jallavex.hifitravels.Configs;

public class WebServices {

    /**
     * The trailing slash lets every constant below add a bare path, so loginURL becomes
     * Configs.HOST + "/api/login.php".
     */
    public static final String BASE_URL = Configs.HOST+"/api/";
    /**
     * This one and the next three end in a slash rather than a ".php" script name, so each is a
     * folder prefix that a file name is added to.
     */
    public static final String car_images = BASE_URL+"vehicle_images/";
    public static final String user_images = BASE_URL+"user_images/";
    public static final String driver_btn_image = BASE_URL+"driver_btn/";
    public static final String passenger_btn_image = BASE_URL+"passanger_btn/";
    public static final String change_password = BASE_URL+"change_password.php";
    public static final String ride_review = BASE_URL+"taxi_ride_review.php";
    public static final String get_ride_review = BASE_URL+"get_taxi_ride_review.php";
    public static final String get_driver_profile = BASE_URL+"get_driver_profile.php";


    /**
     * The spacing differs from the neighbouring lines, but the value is built the same way,
     * BASE_URL plus a script name.
     */
    public static final String dataSendUrl =  BASE_URL+"receievelocation.php";
    //Taxi Passengers
    public static final String dataPassengerLocationUrl =  BASE_URL+"user_location.php";

    public static final String getRidesUrl =  BASE_URL+"requested-rides-list.php";
    public static final String getUserRidesUrl =  BASE_URL+"user-rides-list.php";
    public static final String driverModeOnOfflineUrl =  BASE_URL+"receievemode.php";
    public static final String getDataUrl = BASE_URL+"getlocations.php";
    public static final String regiURL = BASE_URL+"registration.php";
    public static final String getTaxiModels = BASE_URL+"getTaxiModels.php";


    public static final String loginURL = BASE_URL+"login.php";
    public static final String driver_register = BASE_URL+"driver_register.php";
    public static final String update_driver_profile_new = BASE_URL+"update_driver_profile_new.php";
    public static final String recoverPasswordURL = BASE_URL+"forgot_password.php";
    public static final String getVehicleModels = BASE_URL+"sendmail.php";
    public static final String taxiRequUrl = BASE_URL+"requesttaxi.php";
    public static final String requested_user_dataSendUrl = BASE_URL+"update-request.php";
    public static final String updateCustomerProfile = BASE_URL + "user-edit-profile.php";
    public static final String sendPushMessageToPassenger = BASE_URL + "user_notification.php";
    public static final String about_terms = BASE_URL + "api_terms_about.php";
    public static final String message = BASE_URL + "get_user_msg.php";
    public static final String setting_data = BASE_URL + "setting_list.php";
    public static final String active_rides = BASE_URL + "ride_active_list.php";
    public static final String list_packages = BASE_URL + "packages_list.php";
    public static final String book_later = BASE_URL + "book_later_insert.php";
    public static final String finance_list = BASE_URL + "finance_list.php";
    public static final String cancel_reason_list = BASE_URL + "cancel_reason_list.php";
    public static final String ride_counter=BASE_URL + "dashboard.php";
    public static final String tarriff_list=BASE_URL + "tarriff_list.php";
    public static final String send_push_video=BASE_URL + "send_push.php";
    public static final String admin_url=BASE_URL + "admin_list.php";
    public static final String search_user = BASE_URL +"search_user.php";
    public static final String document_upload = BASE_URL + "document_upload.php";
    /**
     * Unlike its neighbours, this field is not final, so it can be reassigned while the app runs,
     * and every reader then sees the new value.
     */
    public static  String favorite_location_list = BASE_URL + "favourite_locations_list.php" ;
    public static final String remove_favorite_location = BASE_URL + "favourite_locations_delete.php" ;
    public static final String add_to_favorite_location = BASE_URL + "favourite_locations_add.php" ;
    public static final String dt_update_status = BASE_URL + "dt_trip_status.php";
}
