// Stand-in for the Xposed framework's API. Its hooks are real: ByteBuddy retransforms the hooked
// method's class and inlines HookAdvice into the method, so every call to it, from anywhere, runs
// the callbacks.
package de.robv.android.xposed;

import android.util.Log;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    private static final Map<Method, List<XC_MethodHook>> sHookedMethods = new ConcurrentHashMap<>();

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }

    public static void hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        for (Method method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                hookMethod(method, callback);
            }
        }
    }

    /**
     * Returns nothing and is not public in this stub, unlike Xposed, whose hookMethod is public
     * and returns an Unhook handle that removes the callback.
     */
    static synchronized void hookMethod(Method method, XC_MethodHook callback) {
        List<XC_MethodHook> callbacks = sHookedMethods.get(method);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<>();
            sHookedMethods.put(method, callbacks);
            Class<?> hookClass = method.getDeclaringClass();
            new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .with(AgentBuilder.RedefinitionStrategy.Listener.ErrorEscalating.FAIL_FAST)
                    .type(ElementMatchers.is(hookClass), ElementMatchers.is(hookClass.getClassLoader()))
                    .transform((builder, type, loader, module, domain) ->
                            builder.visit(Advice.to(HookAdvice.class).on(ElementMatchers.is(method))))
                    .installOn(ByteBuddyAgent.install());
        }
        callbacks.add(callback);
    }

    // Called from the advice inlined into hooked methods, so it is public.
    public static XC_MethodHook.MethodHookParam beforeHookedMethod(Method method, Object thisObject, Object[] args)
            throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        // An exception thrown by a callback leaves this loop and reaches the hooked method's
        // caller in this stub, unlike Xposed, which logs it and goes on with the next callback.
        for (XC_MethodHook callback : sHookedMethods.get(method)) {
            callback.beforeHookedMethod(param);
        }
        return param;
    }

    // Called from the advice inlined into hooked methods, so it is public.
    public static Object afterHookedMethod(XC_MethodHook.MethodHookParam param, Object result) throws Throwable {
        if (!param.returnEarly) {
            param.setResult(result);
        }
        for (XC_MethodHook callback : sHookedMethods.get(param.method)) {
            callback.afterHookedMethod(param);
        }
        return param.getResult();
    }

    public static class HookAdvice {

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Origin Method method, @Advice.This(optional = true) Object thisObject,
                                    @Advice.AllArguments Object[] args,
                                    @Advice.Local("param") XC_MethodHook.MethodHookParam param) throws Throwable {
            param = beforeHookedMethod(method, thisObject, args);
            return param.returnEarly;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Local("param") XC_MethodHook.MethodHookParam param,
                                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result)
                throws Throwable {
            result = afterHookedMethod(param, result);
        }
    }
}
