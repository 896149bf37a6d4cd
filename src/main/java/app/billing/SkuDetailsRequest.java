/*
 * Holds a manager, a parameter builder and an optional completion task. When run, it queries SKU
 * details through the manager's client with a SkuDetailsCallback. The parameters are built at run
 * time, and nothing happens if the client is null.
 */
package app.billing;

import com.android.billingclient.api.SkuDetailsParams;

/**
 * Requests details on catalog products from the billing service.
 */
public class SkuDetailsRequest implements Runnable {
  public final BillingManager manager;
  public final Runnable onComplete;
  public final SkuDetailsParams.Builder builder;

  public SkuDetailsRequest(
          BillingManager manager,
          SkuDetailsParams.Builder aBuilder,
          String type, Runnable onComplete) {
    this.manager = manager;
    this.builder = aBuilder;
    this.onComplete = onComplete;
  }

  @Override
  public void run() {
    if (manager.billingClient != null)
      manager.billingClient.querySkuDetailsAsync(
              builder.build(),
              new SkuDetailsCallback(this));
  }
}
