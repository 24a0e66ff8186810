package com.dormevo.api;

import android.content.Context;
import android.util.Log;

import unnamed.PricingSingleton;

/**
 * The starting point of the pricing API, used to initialize pricing and create sessions.
 */
public class Pricing {

  /**
   * Initialize the pricing singleton with the given context.
   */
  public static void init(Context context) {
    // Call this before getSession. getSession uses the instance without the null check that
    // offScreen and onScreen make.
    PricingSingleton.a(context);
  }

  /**
   * Create a PricingSession with the default configuration.
   * @return PricingSession
   */
  public static PricingSession getSession() {
    return PricingSingleton.a().d().a();
  }

  /**
   * Create a PricingSession for the given logical name.
   *
   * @param logicalName logical name of the session.
   *
   * @return PricingSession
   */
  public static PricingSession getSession(final String logicalName) {
    return PricingSingleton.a().d().a(logicalName);
  }

  /**
   * Tell the pricing singleton that the payment wall is offscreen.
   */
  public static void offScreen(boolean isFinishing) {
    // Logged before the null check, so the call is recorded even when no instance exists.
    Log.i(PricingSingleton.a, "offScreen, ignorable=" + Boolean.toString(isFinishing));
    // With no instance, the event is logged as an error and dropped rather than thrown.
    if (PricingSingleton.a() == null) {
      Log.e(PricingSingleton.a, "PricingSingleton instance is null");
    } else {
      PricingSingleton.a().c().a(isFinishing);
    }
  }

  /**
   * Tell the pricing singleton that the payment wall is on screen.
   */
  public static void onScreen() {
    Log.i(PricingSingleton.a, "onScreen");
    if (PricingSingleton.a() == null) {
      Log.e(PricingSingleton.a, "PricingSingleton instance is null");
    } else {
      PricingSingleton.a().c().a();
    }
  }
}
