/*
 * Stand-in for the Facebook SDK 3.x GraphUser (com.facebook.model): a Facebook user as the
 * stand-in Request answers it. getProperty takes the Graph API field names ("id", "name",
 * "first_name", "last_name", "email"); a field the stand-in does not know is null.
 */
package com.facebook.model;

public interface GraphUser {

    String getId();

    String getName();

    String getFirstName();

    String getMiddleName();

    String getLastName();

    String getBirthday();

    Object getProperty(String propertyName);
}
