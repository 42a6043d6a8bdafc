/*
 * Concrete guide menu screen: onCreateView takes the provider from its navigation entry, inflates
 * the menu layout and hands the view to the base setup, which fills the package, guide and link
 * lists; the reported screen name is fixed.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visitaTarazona.R;

public class MenuFragment extends BaseGuideFragment 
{
    public MenuFragment()
    {
        super();
    }

    public static MenuFragment newInstance()
    {
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must be set before setupView, which reads provider.isEmpty().
        provider = getNavEntry().getProvider();
        View view = inflater.inflate(R.layout.fragment_jgview_02_menu, container, false);
        return setupView(view, getNavEntry());
    }

    @Override
    protected String getScreenName()
    {
        return "ProjectFragment";
    }
}
