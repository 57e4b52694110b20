// Stand-in for the host platform: an extension point's plug-ins — those registered as extplugin.<point> in plugins/*.properties, else the default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Registry;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (String className : Registry.list("extplugin." + extPointName)) {
            proxy.plugins.add(type.cast(Registry.create(className)));
        }
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    /** Calls each plug-in (the registered ones replace the default) and returns their non-null results in order. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            R result = call.apply(plugin);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }
}
