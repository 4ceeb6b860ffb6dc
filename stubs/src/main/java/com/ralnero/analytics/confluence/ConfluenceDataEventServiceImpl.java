package com.ralnero.analytics.confluence;

/** Stand-in for the maker's analytics library: the property keys of the app's licence data. */
public class ConfluenceDataEventServiceImpl {
    public enum ADDON_INFO {
        APP_LICENSE_MARKETPLACE,
        APP_LICENSE_SEN,
        APP_LICENSE_TYPE,
        APP_LICENSE_TIER,
        APP_LICENSE_STARTDATE,
        APP_LICENSE_ENDDATE
    }
}
