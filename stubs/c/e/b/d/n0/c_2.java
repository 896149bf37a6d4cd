package c.e.b.d.n0;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

/**
 * Stand-in for Material's TabLayoutMediator under its shrunk name (Google's Maven repository is
 * not reachable here). a (attach) gives the tab row one tab per page of the pager's adapter, each
 * titled by the strategy, and keeps the selected tab and the shown page in step both ways.
 */
public class c_2 {

    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;
    public final TabConfigurationStrategy strategy;

    public c_2(TabLayout tabLayout, ViewPager2 viewPager, TabConfigurationStrategy strategy) {
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        this.strategy = strategy;
    }

    /** attach */
    public void a() {
        for (int i = 0; i < viewPager.getAdapter().getItemCount(); i++) {
            TabLayout.g_2 tab = tabLayout.newTab();
            strategy.onConfigureTab(tab, i);
            tabLayout.addTab(tab);
        }
        tabLayout.F(tabLayout.x(viewPager.getCurrentItem()));
        tabLayout.d(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.g_2 tab) {
            }

            @Override
            public void b(TabLayout.g_2 tab) {
                viewPager.setCurrentItem(tab.g(), true);
            }

            @Override
            public void c(TabLayout.g_2 tab) {
            }
        });
        viewPager.g(new ViewPager2.i() {
            @Override
            public void c(int position) {
                tabLayout.F(tabLayout.x(position));
            }
        });
    }

    public interface TabConfigurationStrategy {
        void onConfigureTab(TabLayout.g_2 tab, int position);
    }
}
