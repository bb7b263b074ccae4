// Stand-in for AndroidX FragmentActivity (androidx.fragment:fragment, not served here): Glide 4.16
// tests "context instanceof FragmentActivity" and needs the type to exist; the project's Activities
// are plain android.app.Activity, so Glide takes its Activity path for them.
package androidx.fragment.app;

/**
 * Empty and extends android.app.Activity directly, unlike AndroidX FragmentActivity, which extends
 * ComponentActivity and manages fragments.
 */
public class FragmentActivity extends android.app.Activity {
}
