/*
 * Shows a channel's programme guide as a tabbed pager of 22 day pages, each a ProgramsDayFragment
 * created with the channel id and a timestamp inside its day. onCreate reads the channel id,
 * onCreateView finds the pager and tab layout, and onViewCreated builds the pages and binds the
 * tabs, so the pages only exist after those three steps. The adapter and its pages are built once;
 * later setup calls reattach the same pages. Day titles in "dd month" form tie pages to dates,
 * which lets the current programme and the next and previous day moves locate the right page.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MooviSlidingTabLayout;
import com.galvalor.tv.gp.mbl.models.Program;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ProgramsFragment extends Fragment {
	
    protected ViewPager viewPager;
    protected MooviSlidingTabLayout tabLayout;
    private ViewPagerAdapter adapter;
    /**
     * With DAY_START_FROM at 14, pages 0 to 13 are the fourteen days before today, page 14 is
     * today and pages 15 to 21 are the next seven days.
     */
    static final int MAX_DAYS = 22;  // сколько дней всего отображается в пейджере
    static final int DAY_START_FROM = 14; // номер страницы с текущим днём (столько дней до сегодняшнего)
    
    int channelId; // идентификатор канала, если представление открыто на канале
    protected Moovi mooviApp ; // главное приложение

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBundleProperties();
    }
    /**
     * Runs from onCreate so channelId is set before setupViewPager copies it into every day page's
     * bundle; without arguments it stays 0.
     */
    public void setupBundleProperties(){
    	if(getArguments()!=null){
    		channelId = getArguments().getInt("channelId"); // получаем идентификатор канала, если передал активити
    	} else {
    		Log.e("MOOVI","getArguments() IS NULL");
    	}
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("MOOVI","Debug1: ProgramsFragment created view in onCreateView");
		View view = inflater.inflate(R.layout.fragment_programs, container,false);
		// получаем основной объект приложения
		mooviApp = (Moovi)getActivity().getApplication();
        // Initializing the ViewPager Object
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);

        // Initializing the TabLayout
        tabLayout = (MooviSlidingTabLayout)view.findViewById(R.id.tabs);
        tabLayout.setGradientViews(view.findViewById(R.id.left_tabbar_gradient),view.findViewById(R.id.right_tabbar_gradient));
        return(view);
	}
	
	/**
	 * The tab layout is bound only after setupViewPager has given the pager its adapter, so the
	 * tabs can read the page titles.
	 */
	public void onViewCreated(View v,Bundle savedInstanceState) {
		super.onViewCreated(v,savedInstanceState);
        setupViewPager(viewPager);
        tabLayout.setViewPager(viewPager);
	}
	
	

    public void onDestroy() {
       super.onDestroy();
    }
    @Override
    public void onDestroyView() {
       super.onDestroyView();
       Log.d("MOOVI","Debug1: ProgramsFragment destroyed in onDestroyView");
    }

    // переходим на день текущей передачи и выделяем её
    public void autoRefreshCurrentProgram(){
		// The page is found by date text, not index: the start day of the current programme is
		// formatted like the page titles and compared with each one. The first match becomes the
		// current page and its day fragment marks the programme; if no page matches, nothing
		// moves.
		Program p = mooviApp.getCurrentUser().currentProgram;
		if(adapter!=null){
	    	if(p!=null && p.timeStart!=null){
	    		for(int i=0;i<MAX_DAYS;i++)	{
					if(adapter.getPageDayTitle(i).equals(getDayTitle(p.timeStart.getTime()))){
						viewPager.setCurrentItem(i,true);
						adapter.getItem(i).setCurrentProgram();
	    				break;
	    			}
	    		}
	    	}
		}
    }

    /**
     * Needs setupViewPager to have run; pages whose fragment or list adapter does not exist yet
     * are skipped.
     */
    public void notifyAllDataChange(){
   		for(int i=0;i<MAX_DAYS;i++)	{
   			ProgramsDayFragment f = adapter.getItem(i);
   			if(f!=null && f.adapter!=null)f.adapter.notifyDataSetChanged();
   		}
    }

    public ProgramsDayFragment getCurrentItem(){
    	return(adapter.getItem(viewPager.getCurrentItem()));
    }
    public void reloadViewPager(){
    	setupViewPager(viewPager);
    }
    
    /**
     * Pages are created only while adapter is null, so every page stays anchored to the moment of
     * the first build, and only that first build jumps to today's page.
     */
    protected void setupViewPager(ViewPager viewPager) {
        boolean firstSetup = false; // при первом создании адаптера переходим на текущий день

        if(adapter == null) {
            adapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager());
            long currentTimestamp = System.currentTimeMillis();
            
            long ts; // текущий таймстап дня для создания страницы
            String pageTitle;
            Bundle b; // для создания фрагмента с параметрами
            ProgramsDayFragment frag;
	for(int i=0;i<MAX_DAYS;i++)	{
	    // Calendar-day steps from the current moment, so a daylight saving change shifts no page.
	    // For example, i = 13 gives this time yesterday, and i = 15 this time tomorrow.
	    Calendar day = new GregorianCalendar();
	    day.setTimeInMillis(currentTimestamp);
	    day.add(Calendar.DATE, i - DAY_START_FROM);
	    ts = day.getTimeInMillis();
	    pageTitle = getDayTitle(ts);
	    // Pages are added in order, so each insert lands at the end of the adapter's lists.
	    if(adapter.getItem(i) == null) {
	    	b = new Bundle();
	    	b.putInt("channelId", channelId);
	    	b.putLong("programDay", ts);
	    	frag = new ProgramsDayFragment();
	    	frag.setArguments(b);
		    // Only the tab text of page 14 becomes the "today" string; its day title keeps the
		    // date, so autoRefreshCurrentProgram can still match today.
		    adapter.addFragment(i, frag, i == DAY_START_FROM ? getResources().getString(R.string.today) : pageTitle, pageTitle);
	    }
	}
            firstSetup = true;
        }

        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
	if(firstSetup){
	    viewPager.setCurrentItem(DAY_START_FROM);
	}
    }

    /**
     * The day of the month is padded to two digits and the month name is looked up by resource
     * name, month_1 to month_12, because Calendar.MONTH counts from 0; for example the 5th day of
     * the third month gives "05 " plus the month_3 string.
     */
    private String getDayTitle(long timestamp) {
	Calendar calendar = new GregorianCalendar();
	calendar.setTime(new Date(timestamp));

        return ((calendar.get(Calendar.DATE) < 10 ? "0" : "") + calendar.get(Calendar.DATE) + " " +
		getResources().getString(getResources().getIdentifier("month_" + (calendar.get(Calendar.MONTH) + 1), "string", getActivity().getPackageName())));
    }
    
    /**
     * The pager moves only when the tab layout reports that it scrolled; the new day's list then
     * starts at its first programme. The return value tells the caller whether a move happened.
     */
    public boolean switchEpgToNextDay(){
    	if(tabLayout.scrollToNextTab()){
    		viewPager.setCurrentItem((viewPager.getCurrentItem() + 1));
			ProgramsDayFragment frag = getCurrentItem();
			frag.programsList.setSelection(0);
    		return(true);
    	}
    	return(false);
    }
    /**
     * Going back selects the last programme of the earlier day, so the list continues from the end
     * of that day.
     */
    public boolean switchEpgToPreviousDay(){
    	if(tabLayout.scrollToPreviousTab()){
    		viewPager.setCurrentItem((viewPager.getCurrentItem() - 1));
			ProgramsDayFragment frag = getCurrentItem();
			frag.programsList.setSelection(frag.programsList.getCount()-1);
    		return(true);
    	}
    	return(false);
    }

	private class ViewPagerAdapter extends FragmentPagerAdapter {
	    private final List<ProgramsDayFragment> mFragmentList = new ArrayList<>();
	    private final List<String> mFragmentTitleList = new ArrayList<>();
	    private final List<String> mFragmentTitleDayList = new ArrayList<>();

	    public ViewPagerAdapter(FragmentManager manager) {
	        super(manager);
	    }

	    /**
	     * A position with no page gives null instead of throwing, which setupViewPager and
	     * notifyAllDataChange depend on.
	     */
	    @Override
	    public ProgramsDayFragment getItem(int position) {
		try{
	        return mFragmentList.get(position);
		}catch(Exception e){
		    return(null);
		}
	    }

	    @Override
	    public int getCount() {
	        return mFragmentList.size();
	    }

	    /**
	     * The three lists are kept parallel by inserting at the same position in each.
	     */
	    public void addFragment(int position, ProgramsDayFragment fragment, String title, String dayTitle) {
	        mFragmentList.add(position, fragment);
	        mFragmentTitleList.add(position, title);
            mFragmentTitleDayList.add(position, dayTitle);
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
		return mFragmentTitleList.get(position);
	    }

	    public CharSequence getPageDayTitle(int position) {
	        return mFragmentTitleDayList.get(position);
	    }

	}
	
}
