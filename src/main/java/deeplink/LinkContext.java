/*
 * Supplies the program, package, guide, provider and server that DeepLink falls back to when a
 * link omits them.
 */
package deeplink;

import app.template.ProviderConfig;

public interface LinkContext {
    int getPackageId();
    int getProgramId();
    int getGuideId();
    ProviderConfig getProvider();
    String getServer();
}
