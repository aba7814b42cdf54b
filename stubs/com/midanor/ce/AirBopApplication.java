// Stand-in for the push-messaging service's Application base class, which can't be had here.
// It registers nothing and receives no messages.
package com.midanor.ce;

import android.app.Application;

public class AirBopApplication extends Application {
}
