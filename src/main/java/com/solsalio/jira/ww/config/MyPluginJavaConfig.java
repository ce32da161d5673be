/*
 * Spring Java configuration that imports the host's ApplicationProperties OSGi service, builds the
 * plugin component from it and exports that component back as an OSGi service under the
 * MyPluginComponent interface; Spring resolves the three beans in that order through their method
 * parameters.
 */
package com.solsalio.jira.ww.config;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.ModuleFactoryBean;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.solsalio.jira.ww.api.MyPluginComponent;
import com.solsalio.jira.impl.MyPluginComponentImpl;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        ModuleFactoryBean.class,
        PluginAccessorBean.class
})

public class MyPluginJavaConfig
{
    @Bean
    public ApplicationProperties applicationProperties()
    {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public MyPluginComponent myPluginComponent(ApplicationProperties applicationProperties)
    {
        return new MyPluginComponentImpl(applicationProperties);
    }

    @Bean
    public FactoryBean<ServiceRegistration> registerMyDelegatingService(MyPluginComponent mypluginComponent)
    {
        // Exports with no extra service properties; the interface class given is the type other
        // bundles look the service up by.
        return OsgiServices.exportOsgiService(mypluginComponent, null,
                MyPluginComponent.class);
    }

}
