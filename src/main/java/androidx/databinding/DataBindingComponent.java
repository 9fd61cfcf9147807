package androidx.databinding;

/**
 * The app's data-binding component (the interface the data-binding compiler would generate). The
 * app declares no instance binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
