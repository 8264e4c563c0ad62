// Stand-in for React Native's ReactApplication (the app's React Native runtime can't load on this JVM).
package com.facebook.react

/** An application that owns the [ReactHost] its activities load their components from. */
interface ReactApplication {
  val reactHost: ReactHost
}
