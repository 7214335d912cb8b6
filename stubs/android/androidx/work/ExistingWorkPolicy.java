// Stand-in for androidx.work (not served by the registries here): only what the app calls.
package androidx.work;

public enum ExistingWorkPolicy {
  /** Runs behind the pending work of the same name; a chain that failed is replaced. */
  APPEND_OR_REPLACE
}
