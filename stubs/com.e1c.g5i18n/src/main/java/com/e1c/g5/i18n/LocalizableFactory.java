// Stand-in for the host platform's class: implements @Localizable message interfaces.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Locale;

public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * Returns an implementation of the interface whose message methods format their
     * {@link RuString} pattern with the call's arguments.
     */
    public static <T> T create(Class<T> type) {
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> {
                    RuString text = method.getAnnotation(RuString.class);
                    if (text != null) {
                        return new MessageFormat(text.value(), Locale.ROOT)
                                .format(args == null ? new Object[0] : args);
                    }
                    switch (method.getName()) {
                        case "equals":
                            return self == args[0];
                        case "hashCode":
                            return System.identityHashCode(self);
                        default:
                            return "Localizable " + type.getName();
                    }
                });
        return type.cast(proxy);
    }
}
