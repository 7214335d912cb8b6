// Stand-in for androidx.work (not served by the registries here): only what the app calls.
package androidx.work;

public final class Constraints {
  final NetworkType requiredNetworkType;

  private Constraints(NetworkType requiredNetworkType) {
    this.requiredNetworkType = requiredNetworkType;
  }

  public static final class Builder {
    private NetworkType requiredNetworkType;

    public Builder setRequiredNetworkType(NetworkType type) {
      requiredNetworkType = type;
      return this;
    }

    public Constraints build() {
      return new Constraints(requiredNetworkType);
    }
  }
}
