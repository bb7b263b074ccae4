/*
 * Resolves ad network adapters by name. getAdapter first searches the adapters already created.
 * Otherwise it builds a class name from a naming convention, loads that class by reflection,
 * creates the adapter through its static setupAdapter method and keeps it for later lookups. Every
 * adapter it returns is given the current debug flag from the SDK config.
 */
package com.talvirio.sdk.ads.configration;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.entity.AdUnitEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterManager {

    public static AdapterManager instance;

    private List<AbstractAdapter> adapters = new ArrayList<>();

    private Map<String, List<AdUnitEntity>> adsByPlacement = new HashMap<>();

    /**
     * Matches names exactly and case-sensitively, skipping null adapters and null names, and
     * returns null when nothing matches.
     */
    private AbstractAdapter findAdapterByName(String name) {
        if (adapters != null) {
            for (AbstractAdapter adapter : adapters) {
                if (adapter != null && adapter.getAdapterName() != null) {
                    String adapterName = adapter.getAdapterName();
                    if (adapterName.equals(name)) {
                        return adapter;
                    }
                }
            }
        }
        return null;
    }

    public static AdapterManager getInstance() {
        if (instance == null) {
            instance = new AdapterManager();
        }
        return instance;
    }

    public AbstractAdapter getAdapter(String adapterName) {
        //load the adapter class by name at runtime
        //and create it with its static setupAdapter method
        AbstractAdapter adapter = findAdapterByName(adapterName);

        if (adapter == null) {
            try {
                // For example, name Foo gives com.talvirio.sdk.ads.adapters.foo.FooAdapter, which
                // must have a public static setupAdapter(String).
                final String className
                        = "com.talvirio.sdk.ads.adapters." + adapterName.toLowerCase() + "." + adapterName + "Adapter";

                // Any failure here, such as a missing class or method or a null name throwing in
                // toLowerCase, is caught and printed. The adapter stays null and the caller
                // receives null.
                Class<?> classFile = Class.forName(className);
                Method setupMethod = classFile.getMethod("setupAdapter", new Class[]{String.class});
                adapter = (AbstractAdapter) setupMethod.invoke(classFile, new Object[]{adapterName});
                // A null result is not cached, so the next call tries reflection again.
                if (adapter != null) adapters.add(adapter);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (adapter != null) {
            MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
            if (mainContext != null) {
                // Runs on every successful lookup, whether the adapter was cached or newly made,
                // so a changed debug flag reaches an adapter the next time it is fetched.
                adapter.setDebugMode(mainContext.getContext(), null, AdSdkFacade.getInstance().getConfig().isFlagE());
            }
        }

        return adapter;
    }
}
