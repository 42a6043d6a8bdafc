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
     * findEntry, getStatus, isValid and addEntry all identify an entry by a string key.
     */
    public BaseFragment findEntry(String key);

    public MainActivity.NavEntry getStatus(String key);

    public boolean isReady();

    public boolean isValid(String key);

    public boolean hasItem(int units);

    public boolean addEntry(BaseFragment f, String key, int visibility, int id);

    public boolean applyFilter(DeepLink op, LinkContext p, boolean b);

    /**
     * Several arguments share a type, so a swapped pair of ints or strings still compiles; pass
     * them in the declared order.
     */
    public boolean matchServer(String sq, int as, int st, int ds, int ps, String were, String scriptName, String serverName, String str);

    public void setFlags(boolean b, boolean b2);

    public void loadImages(ImageItem[] loaded, DbFile source, int id);

    public void refresh();

    public void setLocation(double longitude, double latitude, String text);

    public void setBounds(double longitude1, double latitude1, double longitude2, double latitude2, String text);

    public void setEnabled(boolean b);

    public void setVisible(int imageWidth, boolean b);

    public void register(GuideRepository rootItem);

    public GuideRepository createView(int px, ServerManager serverManager);

    public void select(int index);

    public void showItem(GuideItem item, int pageOrder, int top, String typeMap, String mapStyle, ProviderConfig text);
}
