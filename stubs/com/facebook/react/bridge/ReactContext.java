// Stand-in for React Native's ReactContext. In JavaScript's place, every call on a JavaScript module
// is written as one log line (tag "ReactNativeJS"): an event's name and its map.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReactContext extends ContextWrapper {
  public static final String JS_TAG = "ReactNativeJS";
  private final ExecutorService jsQueue = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "mqt_js");
    thread.setDaemon(true);
    return thread;
  });
  private final List<NativeModule> nativeModules = new ArrayList<>();

  public ReactContext(Context base) {
    super(base);
  }

  /**
   * This stays true because jsQueue is never shut down; React Native's returns false until a
   * JavaScript instance is running.
   */
  public boolean hasActiveCatalystInstance() {
    return !jsQueue.isShutdown();
  }

  public void runOnJSQueueThread(Runnable runnable) {
    jsQueue.execute(runnable);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
        new Class<?>[] {moduleInterface}, (proxy, method, args) -> {
          StringBuilder line = new StringBuilder();
          for (Object arg : args) {
            line.append(line.length() == 0 ? "" : " ").append(arg);
          }
          Log.i(JS_TAG, line.toString());
          return null;
        }));
  }

  public void addNativeModules(Collection<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : nativeModules) {
      if (moduleInterface.isInstance(module)) {
        return moduleInterface.cast(module);
      }
    }
    return null;
  }
}
