package com.mikepenz.meteocons_typeface_library;

/**
 * THIS CLASS IS AUTO GENERATED
 * DO NOT MODIFY
 */
public final class R {
               public static final class string {
           /**
                * resource auto generated from @string/app_name
                */
           public final static int app_name= 2131361971;
           /**
                * resource auto generated from @string/define_AndroidIconics
                */
           public final static int define_AndroidIconics= 2131361983;
           /**
                * resource auto generated from @string/define_font_meteocons
                */
           public final static int define_font_meteocons= 2131361987;
           /**
                * resource auto generated from @string/library_AndroidIconics_author
                */
           public final static int library_AndroidIconics_author= 2131362034;
           /**
                * resource auto generated from @string/library_AndroidIconics_authorWebsite
                */
           public final static int library_AndroidIconics_authorWebsite= 2131362035;
           /**
                * resource auto generated from @string/library_AndroidIconics_isOpenSource
                */
           public final static int library_AndroidIconics_isOpenSource= 2131362036;
           /**
                * resource auto generated from @string/library_AndroidIconics_libraryDescription
                */
           public final static int library_AndroidIconics_libraryDescription= 2131362037;
           /**
                * resource auto generated from @string/library_AndroidIconics_libraryName
                */
           public final static int library_AndroidIconics_libraryName= 2131362038;
           /**
                * resource auto generated from @string/library_AndroidIconics_libraryVersion
                */
           public final static int library_AndroidIconics_libraryVersion= 2131362039;
           /**
                * resource auto generated from @string/library_AndroidIconics_libraryWebsite
                */
           public final static int library_AndroidIconics_libraryWebsite= 2131362040;
           /**
                * resource auto generated from @string/library_AndroidIconics_licenseId
                */
           public final static int library_AndroidIconics_licenseId= 2131362041;
           /**
                * resource auto generated from @string/library_AndroidIconics_owner
                */
           public final static int library_AndroidIconics_owner= 2131362042;
           /**
                * resource auto generated from @string/library_AndroidIconics_repositoryLink
                */
           public final static int library_AndroidIconics_repositoryLink= 2131362043;
           /**
                * resource auto generated from @string/library_AndroidIconics_year
                */
           public final static int library_AndroidIconics_year= 2131362044;
}

               public static final class attr {
           /**
                * resource auto generated from @attr/iiv_color
                */
           public final static int iiv_color= 2130772324;
           /**
                * resource auto generated from @attr/iiv_icon
                */
           public final static int iiv_icon= 2130772323;
           /**
                * resource auto generated from @attr/iiv_padding
                */
           public final static int iiv_padding= 2130772326;
           /**
                * resource auto generated from @attr/iiv_size
                */
           public final static int iiv_size= 2130772325;
}

               public static final class styleable {
           /**
                * resource auto generated from @attr/iiv_color
                */
           public final static int IconicsImageView_iiv_color=1;
           /**
                * resource auto generated from @attr/iiv_icon
                */
           public final static int IconicsImageView_iiv_icon=0;
           /**
                * resource auto generated from @attr/iiv_padding
                */
           public final static int IconicsImageView_iiv_padding=3;
           /**
                * resource auto generated from @attr/iiv_size
                */
           public final static int IconicsImageView_iiv_size=2;

               public final static int[] IconicsImageView={2130772323, 2130772324, 2130772325, 2130772326, 2130772327, 2130772328, 2130772329, 2130772330};
}
       }
