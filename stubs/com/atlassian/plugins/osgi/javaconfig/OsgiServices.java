package com.atlassian.plugins.osgi.javaconfig;

import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

/**
 * Stand-in for OSGi service import and export: one in-memory service registry, keyed by the
 * interface a service is exported as, so that an exported service can be imported back.
 */
public final class OsgiServices {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    public static <T> T importOsgiService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("No service is exported as " + type.getName());
        }
        return type.cast(service);
    }

    /**
     * Registers the service under each interface at once; the options are not used here.
     */
    @SuppressWarnings("rawtypes")
    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, Object options, Class<?>... interfaces) {
        for (Class<?> type : interfaces) {
            SERVICES.put(type, service);
        }
        ServiceRegistration registration = new ServiceRegistration() {
            @Override
            public ServiceReference getReference() {
                throw new UnsupportedOperationException("not in this stand-in");
            }

            @Override
            public void setProperties(Dictionary properties) {
                throw new UnsupportedOperationException("not in this stand-in");
            }

            @Override
            public void unregister() {
                for (Class<?> type : interfaces) {
                    SERVICES.remove(type, service);
                }
            }
        };
        return new FactoryBean<ServiceRegistration>() {
            @Override
            public ServiceRegistration getObject() {
                return registration;
            }

            @Override
            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }
        };
    }
}
