/*
 * Holds the signed-in user's details in static fields, so one shared copy serves the whole process
 * and no instance is ever created. Each getter returns whatever its setter last stored. Strings
 * read as null and ints as 0 until they are set. Access is not synchronized.
 */
package com.jallavex.hifitravels.util;

public class UserInfo {
    /**
     * The id is kept as text, and nothing here converts it to a number.
     */
    private static String id;
    private static String name;
    private static String corporate;
    private static String comm_block;
    private static String phonenumber;
    /**
     * This and the other two int fields read 0 until set, so a check against 0 cannot tell "unset"
     * from a stored 0.
     */
    private static int is_admin;
    private static int dt_active;
    private static int dt_limit;
    /**
     * The date strings are stored exactly as given, with no parsing or format check.
     */
    private static String dt_expiry_date;
    private static String dt_date_time;
    private static String dt_gps;
    private static String email;
    private static String password;
    private static String user_image;
    /**
     * This is kept apart from dt_gps, and setting one never changes the other.
     */
    private static String dt_gps_Text;


    /**
     * Like every setter here, it overwrites the previous value and accepts null.
     */
    public static void setUser_image(String user_image) {
        UserInfo.user_image = user_image;
    }

    public static String getUser_image() {

        return user_image;
    }

    public static String getId() {
        return id;
    }

    public static void setId(String id) {
        UserInfo.id = id;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        UserInfo.email = email;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        UserInfo.password = password;
    }

    public static String getPhonenumber() {
        return phonenumber;
    }

    public static void setPhonenumber(String phonenumber) {
        UserInfo.phonenumber = phonenumber;
    }

    public static String getName() {

        return name;
    }

    public static void setName(String name) {
        UserInfo.name = name;
    }

    public static String getCorporate() {
        return corporate;
    }

    public static void setCorporate(String corporate) {
        UserInfo.corporate = corporate;
    }

    public static String getComm_block() {
        return comm_block;
    }

    public static void setComm_block(String comm_block) {
        UserInfo.comm_block = comm_block;
    }

    /**
     * The flag is a plain int; nothing here limits it to 0 or 1.
     */
    public static int getIs_admin() {
        return is_admin;
    }

    public static void setIs_admin(int is_admin) {
        UserInfo.is_admin = is_admin;
    }

    public static int getDt_active() {
        return dt_active;
    }

    public static void setDt_active(int dt_active) {
        UserInfo.dt_active = dt_active;
    }

    public static int getDt_limit() {
        return dt_limit;
    }

    public static void setDt_limit(int dt_limit) {
        UserInfo.dt_limit = dt_limit;
    }

    public static String getDt_expiry_date() {
        return dt_expiry_date;
    }

    public static void setDt_expiry_date(String dt_expiry_date) {
        UserInfo.dt_expiry_date = dt_expiry_date;
    }

    public static String getDt_date_time() {
        return dt_date_time;
    }

    public static void setDt_date_time(String dt_date_time) {
        UserInfo.dt_date_time = dt_date_time;
    }

    public static String getDt_gps() {
        return dt_gps;
    }

    public static void setDt_gps(String dt_gps) {
        UserInfo.dt_gps = dt_gps;
    }

    public static void setDt_gps_Text(String dt_gps_Text) {
        UserInfo.dt_gps_Text = dt_gps_Text;
    }

    public static String getDt_gps_Text() {
        return dt_gps_Text;
    }
}
