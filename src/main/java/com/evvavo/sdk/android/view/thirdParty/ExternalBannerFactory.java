/*
 * Builds ad network controllers by reflection from the network name in an ExternalBannerInfo. Each
 * method maps the name, ignoring case, to a class name, then calls that class's constructor with
 * the exact parameter types it looks up. An unknown name leaves the class name empty, so
 * Class.forName fails, the error is logged and null is returned, and callers must handle null. The
 * AdColony video controller is shared: a stored instance is updated and returned instead of a new
 * one.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.view.BaseBannerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class ExternalBannerFactory {
    public static ExternalBannerController createBannerController(BaseBannerView bannerView, ExternalBannerInfo externalBannerInfo) {
        ExternalBannerController controller=null;
        String controllerClassName = "";
        // Comparing from the literal treats a null network name as no match instead of throwing.
        if("admob".equalsIgnoreCase(externalBannerInfo.getNetwork())){
            controllerClassName = "com.evvavo.sdk.android.view.thirdParty.AdmobBannerController";
        }
        try {
            Class<?> c = Class.forName(controllerClassName);
            // The class needs a public constructor taking exactly BaseBannerView and
            // ExternalBannerInfo; getConstructor finds no other.
            Constructor<?> ctor = c.getConstructor(BaseBannerView.class, ExternalBannerInfo.class);
            controller = (ExternalBannerController)ctor.newInstance(bannerView, externalBannerInfo);
        }catch (Exception e){
            AdsLogger.error("Can't create external banner controller: "+controllerClassName, e);
        }
        return controller;
    }


    public static ExternalFullscreenBannerController createFullScreenBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
        ExternalFullscreenBannerController controller=null;
        String controllerClassName = "";
        // Unlike createBannerController, a null network name throws NullPointerException here,
        // outside the try.
        if(externalBannerInfo.getNetwork().equalsIgnoreCase("admob")){
            controllerClassName = "com.evvavo.sdk.android.view.thirdParty.AdmobFullscreenBannerController";
        }
        try {
            Class<?> c = Class.forName(controllerClassName);
            // Requires a public constructor taking exactly Activity and ExternalBannerInfo.
            Constructor<?> ctor = c.getConstructor(Activity.class, ExternalBannerInfo.class);
            controller = (ExternalFullscreenBannerController)ctor.newInstance(activity, externalBannerInfo);
        }catch (Exception e){
            AdsLogger.error("Can't create external fullscreen banner controller: "+controllerClassName, e);
        }
        return controller;
    }

    public static ExternalVideoBannerController createVideoBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
        ExternalVideoBannerController controller=null;
        String controllerClassName = "";
        if(externalBannerInfo.getNetwork().equalsIgnoreCase("applifier")){
            controllerClassName = "com.evvavo.sdk.android.view.thirdParty.ApplifierBannerController";
        } else if(externalBannerInfo.getNetwork().equalsIgnoreCase("vungle")){
            controllerClassName = "com.evvavo.sdk.android.view.thirdParty.VungleBannerController";
        } else if(externalBannerInfo.getNetwork().equalsIgnoreCase("adcolony")){
            controllerClassName = "com.evvavo.sdk.android.view.thirdParty.AdColonyBannerController";
            // AdColony is configured once, so an existing instance is reused
            try {
                Class<?> c = Class.forName(controllerClassName);
                // Reads the static instance field. If it is set, that object gets the new settings
                // and activity and is returned instead of building another.
                Field field = c.getField("instance");
                Object instance = field.get(null);
                if (instance != null){
                    AdColonyBannerController bannerController = (AdColonyBannerController)instance;
                    bannerController.setExternalBannerInfo(externalBannerInfo);
                    // The activity field is package-private, so it is set directly here. The
                    // reused controller then uses this activity for any later configuration or
                    // resume.
                    bannerController.activity = activity;
                    return (ExternalVideoBannerController)instance;
                }
            } catch (Exception e) {
                // A failed lookup is only logged, and control falls through to building a new
                // controller below.
                AdsLogger.error("Can't create external video banner controller: "+controllerClassName, e);
            }
        }
        // Reached for applifier and vungle, for adcolony when no instance exists yet, and for
        // unknown names, where the empty class name makes this fail and null be returned.
        try {
            Class<?> c = Class.forName(controllerClassName);
            Constructor<?> ctor = c.getConstructor(Activity.class, ExternalBannerInfo.class);
            controller = (ExternalVideoBannerController)ctor.newInstance(activity,externalBannerInfo);
        }catch (Exception e){
            AdsLogger.error("Can't create external video banner controller: "+controllerClassName, e);
        }
        return controller;
    }
}
