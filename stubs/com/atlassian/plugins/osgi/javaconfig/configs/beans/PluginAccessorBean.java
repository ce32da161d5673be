package com.atlassian.plugins.osgi.javaconfig.configs.beans;

/**
 * Stand-in for the plug-in framework's plugin accessor bean, which the plug-in's Spring config
 * imports; the stand-in host needs nothing of it.
 */
public class PluginAccessorBean {
}
