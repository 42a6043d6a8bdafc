/*
 * Interface with navigation and media operations for the activity that implements it: finding
 * fragments and navigation entries by tag, opening URLs, links, cards, guides, settings, galleries
 * and map points or routes, going back, and setting sound and location modes. It also creates and
 * releases GuideRepository objects.
 */
package app.intro;

import app.fragment.BaseFragment;

import app.download.ServerManager;

import app.template.ProviderConfig;

import deeplink.DeepLink;

import deeplink.LinkContext;

import app.guides.GuideItem;

import app.guides.GuideRepository;

import app.db.DbFile;

import app.gallery.ImageItem;

/**
 * Operations offered to other parts of the app by the activity that implements it.
 */
public interface PlayerBridge {

    /**
     * findFragment, findNavEntry and addEntry all identify an entry by its fragment tag.
     */
    public BaseFragment findFragment(String tag);

    /**
     * The return type ties implementers to MainActivity's NavEntry.
     */
    public MainActivity.NavEntry findNavEntry(String tag);

    public boolean hasSeveralPanos();

    public boolean openUrl(String link);

    public boolean openSettings(int id);

    public boolean addEntry(BaseFragment fragment, String tag, int inAnim, int outAnim);

    public boolean openLink(DeepLink request, LinkContext context, boolean single);

    public boolean openCard(String category, int cardType, int guideId, int packageId, int programId, String server, String title, String navPath, String mapTarget);

    public void setSoundEnabled(boolean soundEnabled, boolean allEntries);

    /**
     * The parameters line up with the source, images and start index extras that
     * ImageGalleryActivity reads.
     */
    public void openGallery(ImageItem[] images, DbFile source, int startIndex);

    public void goBack();

    public void openMapPoint(double longitude, double latitude, String text);

    /**
     * Both points give longitude before latitude, as in openMapPoint().
     */
    public void openMapRoute(double longitude1, double latitude1, double longitude2, double latitude2, String text);

    public void onTransitionEnd(boolean ended);

    public void setLocationMode(int locationMode, boolean allEntries);

    /**
     * Takes a GuideRepository such as one returned by createRepository().
     */
    public void releaseRepository(GuideRepository repository);

    public GuideRepository createRepository(int guideId, ServerManager server);

    public void setHelpSection(int section);

    public void openGuide(GuideItem guide, int packageId, int programId, String server, String title, ProviderConfig provider);
}
