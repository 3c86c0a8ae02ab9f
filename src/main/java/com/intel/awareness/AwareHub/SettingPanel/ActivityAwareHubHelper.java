/*
 * Runs a five-page swipeable guide. A ViewPager's adapter builds one ActivityAnimationFragment per
 * page, and a row of dot indicators tracks the selected page. onCreate loads the five page
 * backgrounds into the static BACKGROUND list before attaching the adapter. It then builds the
 * dots and a page-change listener that lights the dot whose index equals the new position. Each
 * fragment gets its 1-based page number through its arguments and uses it to pick a background and
 * its title and HTML description strings.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;

import java.util.ArrayList;

public class ActivityAwareHubHelper extends FragmentActivity {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ArrayList<ImageView> mIndicatorArray;
    /**
     * PAGE1 to PAGE5 match the 1-based section numbers the adapter stores, not the 0-based pager
     * positions.
     */
    private static final int PAGE1=1;
    private static final int PAGE2=2;
    private static final int PAGE3=3;
    private static final int PAGE4=4;
    private static final int PAGE5=5;
    /**
     * Sets both the adapter's page count and the number of indicator dots, which keeps the two in
     * step.
     */
    private static final int TOTALPAGENUM=5;
    /**
     * Static so the static fragment class can read it. Index k holds the background for page
     * number k+1, so all five entries must be present before any page view is created.
     */
    private static final ArrayList<Drawable> BACKGROUND = new ArrayList<Drawable>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper);
        // These are filled before the adapter is attached, so pages built by the pager can find
        // their backgrounds by index. The last instance's are dropped first.
        BACKGROUND.clear();
        BACKGROUND.add(getResources().getDrawable(R.drawable.bg_page_01));
        BACKGROUND.add(getResources().getDrawable(R.drawable.bg_page_02));
        BACKGROUND.add(getResources().getDrawable(R.drawable.bg_page_03));
        BACKGROUND.add(getResources().getDrawable(R.drawable.bg_page_04));
        BACKGROUND.add(getResources().getDrawable(R.drawable.bg_page_05));

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        LinearLayout indicatorLayer=(LinearLayout)findViewById(R.id.indicator);
        mIndicatorArray=new ArrayList<ImageView>();
        // Dots are built for page numbers 1 to 5 but stored at indexes 0 to 4, the same indexes as
        // pager positions, which onPageSelected relies on.
        for (int i=1;i<=TOTALPAGENUM;i++){
            mIndicatorArray.add(newIndicator(i));
        }
        for (ImageView imageView : mIndicatorArray) {
            indicatorLayer.addView(imageView);
        }

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                Log.d("Get the selected page","position"+position);
                // Only the dot at the selected position gets level 1, and every other dot is reset
                // to 0, so exactly one stays lit. For example, a swipe to position 2 lights the
                // third dot and dims the rest.
                for (int i=0;i<mIndicatorArray.size();i++){
                    ImageView indicator=mIndicatorArray.get(i);
                    if (i==position){
                        indicator.getBackground().setLevel(1);
                    }
                    else{
                        indicator.getBackground().setLevel(0);
                    }
                }
            }

        });

    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for a fragment only when it holds none for the position,
            // so a page's content must come from its arguments, which the framework keeps when it
            // re-creates the fragment.
            Fragment fragment = new ActivityAnimationFragment();
            Bundle args = new Bundle();
            // The +1 maps the 0-based position onto the switch's 1 to 5. Position 2 becomes page
            // 3, which shows bg_page_03 and the p3 strings.
            args.putInt(ActivityAnimationFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TOTALPAGENUM;
        }

    }

    /**
     * Static so the system can re-create it through the no-argument constructor. Its page number
     * therefore comes from its arguments, not from the enclosing activity.
     */
    public static class ActivityAnimationFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Stays 0 when no arguments are set. That falls to the default case and leaves the
         * inflated layout unchanged.
         */
        private int mPageNum=0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle=getArguments();
            if(bundle!=null){
                mPageNum=bundle.getInt(ARG_SECTION_NUMBER);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View fragmentAnimationView = inflater.inflate(R.layout.fragment_helper, null);
            RelativeLayout background=(RelativeLayout)fragmentAnimationView.findViewById(R.id.page_background) ;
            TextView titleTextView = (TextView)fragmentAnimationView.findViewById(R.id.text_title);
            // Only the description gets this light typeface; the title keeps the layout's font.
            Typeface tfLight=Typeface.create("sans-serif-light", Typeface.NORMAL);

            TextView descriptionTextView = (TextView)fragmentAnimationView.findViewById(R.id.description);
            Button button= (Button)fragmentAnimationView.findViewById(R.id.bt_start);
            descriptionTextView.setTypeface(tfLight);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }

            });

            // Each case reads BACKGROUND at mPageNum-1, so page 1 uses index 0. The descriptions
            // pass through Html.fromHtml, so markup in those strings is rendered.
            switch (mPageNum){
            case PAGE1:
                background.setBackground(BACKGROUND.get(mPageNum-1));
                titleTextView.setText(getActivity().getResources().getString(R.string.p1_title));
                descriptionTextView.setText(Html.fromHtml(getActivity().getResources().getString(R.string.p1_description)));
                break;
            case PAGE2:
                background.setBackground(BACKGROUND.get(mPageNum-1));
                titleTextView.setText(getActivity().getResources().getString(R.string.p2_title));
                descriptionTextView.setText(Html.fromHtml(getActivity().getResources().getString(R.string.p2_description)));
                break;
            case PAGE3:
                background.setBackground(BACKGROUND.get(mPageNum-1));
                titleTextView.setText(getActivity().getResources().getString(R.string.p3_title));
                descriptionTextView.setText(Html.fromHtml(getActivity().getResources().getString(R.string.p3_description)));
                break;
            case PAGE4:
                background.setBackground(BACKGROUND.get(mPageNum-1));
                titleTextView.setText(getActivity().getResources().getString(R.string.p4_title));
                descriptionTextView.setText(Html.fromHtml(getActivity().getResources().getString(R.string.p4_description)));
                // Page 4 hides the button and page 5 shows it; pages 1 to 3 leave it as the layout
                // declares.
                button.setVisibility(View.GONE);
                break; 
            case PAGE5:
                background.setBackground(BACKGROUND.get(mPageNum-1));
                titleTextView.setText(getActivity().getResources().getString(R.string.p5_title));
                descriptionTextView.setText(Html.fromHtml(getActivity().getResources().getString(R.string.p5_description)));
                button.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
            return fragmentAnimationView;
        }
    }

    /**
     * Create indicator; the first one starts selected.
     */
    private ImageView newIndicator(int pageNum) {
        ImageView imgView=new ImageView(this);
        // Wrap-content sizing means each dot's size comes from the indicator drawable.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgView.setLayoutParams(lp);
        imgView.setBackgroundResource(R.drawable.indicator);
        // A pageNum of 1 is the dot for pager position 0, so it starts at level 1.
        if (pageNum==1){
            imgView.getBackground().setLevel(1);
        }
        return imgView;
    }
}
