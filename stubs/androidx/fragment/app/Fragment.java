// Stand-in for AndroidX Fragment (androidx.fragment:fragment, not served here): Glide 4.16 names this
// type in its RequestManager lookup and needs it to exist; the project itself never uses a Fragment.
package androidx.fragment.app;

/**
 * Empty here, unlike the AndroidX Fragment, which has its own lifecycle and views.
 */
public class Fragment {
}
