package org.eldara.android;

import android.os.IInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.robolectric.shadows.ShadowServiceManager;

/** A system service for the tests: answers by method name, records the calls it gets. */
final class FakeService {
    final List<String> calls = new ArrayList<>();

    <T extends IInterface> FakeService(String name, Class<T> iface, Map<String, Function<Object[], Object>> answers) {
        Object impl = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (p, m, args) -> {
            synchronized (calls) {
                calls.add(m.getName());
            }
            Function<Object[], Object> a = answers.get(m.getName());
            if (a != null)
                return a.apply(args);
            Class<?> r = m.getReturnType();
            return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
        });
        ShadowServiceManager.addBinderService(name, iface, iface.cast(impl));
    }
}
