package com.galvaza.lovelydate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.widget.IndicatorView;

import java.util.List;

/**
 * Writing a birthday card: swipe to choose a card (the indicator shows which), write a message,
 * then preview it; the preview posts it and this screen closes with it.
 */
public class BirthdayCardActivity extends Activity {

    private ViewPager mPager;
    private IndicatorView mIndicator;
    private EditText mMessageView;
    private List<String> mCards;
    private long mFriendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bday_edit_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mFriendId = IntentUtils.getFriendId(getIntent());
        mCards = AssetsManager.getInstance().getCardList();
        mMessageView = (EditText) findViewById(R.id.edit_text);
        mIndicator = (IndicatorView) findViewById(R.id.indicator);
        mIndicator.setIndicatorCount(mCards.size());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mCards.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView card = (ImageView) LayoutInflater.from(BirthdayCardActivity.this)
                        .inflate(R.layout.card, container, false);
                byte[] data = AssetsManager.getInstance().getCard(mCards.get(position));
                if (data != null) {
                    card.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
                container.addView(card);
                return card;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mIndicator.setIndicator(position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.card_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                return true;
            case R.id.menu_done:
                if (!mCards.isEmpty()) {
                    ActivityUtils.launchActivityForResult(this, IntentUtils.getBirthdayPreviewIntent(this, mFriendId,
                            mCards.get(mPager.getCurrentItem()), mMessageView.getText().toString()),
                            ActivityUtils.CARD_PREVIEW_REQUEST);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityUtils.CARD_PREVIEW_REQUEST && resultCode == ActivityUtils.CARD_PREVIEW_DONE) {
            ActivityUtils.finish(this);
        }
    }
}
