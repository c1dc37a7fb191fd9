package androidx.fragment.app;

/** Stand-in for androidx.fragment's DialogFragment: hands on to the platform's android.app.DialogFragment. */
public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.platformManager, tag);
    }
}
