// Stand-in for Expo's Exceptions: the host's own coded errors that modules throw.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost", null)
}
