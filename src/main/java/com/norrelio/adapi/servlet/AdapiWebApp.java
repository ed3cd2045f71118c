/*
 * Describes a servlet web application: its context path, a listener for its servlet context, and
 * the servlet classes it uses, each paired with a path spec string. Two string constants are also
 * defined here.
 */
package com.norrelio.adapi.servlet;

import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;

public interface AdapiWebApp
{
    /**
     * Pairs one servlet class with the path spec it serves; both fields are fixed at construction.
     */
    final class ServletMapping<T extends Servlet>
    {
        public final Class<T> servlet;
        public final String pathSpec;

        public ServletMapping(Class<T> servlet, String pathSpec)
        {
            this.servlet = servlet;
            this.pathSpec = pathSpec;
        }
    }


    public static final String ATTR_ANDROID_CONTEXT = "adapi.servlet.attr.ANDROID_CONTEXT";
    public static final String ATTR_SIGNAGE_SERVICE = "adapi.servlet.attr.SIGNAGE_SERVICE";


    public String getContextPath();

    public ServletContextListener getContextListener();

    public List<ServletMapping> getServletMappings();
}
