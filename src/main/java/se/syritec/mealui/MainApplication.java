/*
 * Builds the React Native host that the app hands out through getReactNativeHost. The host loads
 * the JavaScript entry "index" with Hermes, with the new architecture and developer support off,
 * and adds the shared storage package after the main package. onCreate sets up SoLoader before it
 * asks the host for its instance manager for Flipper.
 */
package se.syritec.mealui;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app and hands its native modules to React Native.
 */
public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }
    
    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new ArrayList<>();
      packages.add(new MainReactPackage());
      // Without this package the SharedStorage module would not reach JavaScript at all.
      packages.add(new SharedStoragePackage());
      return packages;
    }
    
    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
    
    @Override
    protected boolean isNewArchEnabled() {
      return false;
    }
    
    @Override
    protected Boolean isHermesEnabled() {
      return true;
    }
  };
  
  @Override
  public ReactNativeHost getReactNativeHost() {
    return this.reactNativeHost;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader is set up before the next line first asks the host for its instance manager.
    SoLoader.init(this, false);
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
