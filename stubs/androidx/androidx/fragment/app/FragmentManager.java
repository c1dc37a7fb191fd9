package androidx.fragment.app;

/** Stand-in for androidx.fragment's FragmentManager: wraps the platform's android.app.FragmentManager. */
public class FragmentManager {
    final android.app.FragmentManager platformManager;

    FragmentManager(android.app.FragmentManager platformManager) {
        this.platformManager = platformManager;
    }
}
