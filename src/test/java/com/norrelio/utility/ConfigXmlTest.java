/*
 * Checks ConfigXml.parse against small config documents. The user name and password come from the
 * security element, the new admin password from the matching userPref prop, and getUserPrefJSON
 * lists the props as name/value objects. Absent elements leave their getters null, and XML that
 * does not parse gives null.
 */
package com.norrelio.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigXmlTest {

    @Test
    public void configXmlGivesCredentialsAndUserPrefs() {
        ConfigXml config = ConfigXml.parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<config>\n"
                + "  <security><user>admin</user><password>old</password></security>\n"
                + "  <userPref>\n"
                + "    <prop name=\"security.users.admin.password\" value=\"new\"/>\n"
                + "    <prop name=\"content.autoStart\" value=\"true\"/>\n"
                + "    <prop value=\"nameless\"/>\n"
                + "    <prop name=\"app.start\"/>\n"
                + "  </userPref>\n"
                + "</config>");

        assertEquals("admin", config.getUsername());
        assertEquals("old", config.getPassword());
        assertEquals("new", config.getNewAdminPassword());
        // The prop without a name is dropped, the prop without a value keeps only its name, and
        // the others keep their order.
        assertEquals("{\"userPref\":[{\"name\":\"security.users.admin.password\",\"value\":\"new\"},"
                + "{\"name\":\"content.autoStart\",\"value\":\"true\"},{\"name\":\"app.start\"}]}",
                config.getUserPrefJSON().toString());
    }

    @Test
    public void missingPartsStayNullAndBadXmlGivesNull() {
        ConfigXml empty = ConfigXml.parse("<config/>");
        assertNull(empty.getUsername());
        assertNull(empty.getNewAdminPassword());
        // With no userPref element the JSON is null rather than an empty list.
        assertNull(empty.getUserPrefJSON());

        // Unclosed XML makes parse return null instead of throwing.
        assertNull(ConfigXml.parse("<config><security>"));
    }
}
