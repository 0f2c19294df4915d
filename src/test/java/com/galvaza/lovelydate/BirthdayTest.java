/*
 * Robolectric tests that drive the birthday screens end to end. setUp resets app state and calls
 * TestSupport.startServer. Each test saves Facebook friends with birthdays relative to today,
 * starts activities from the app's own intents, and waits on loading with TestSupport.waitFor. The
 * first test checks the list order and the countdown on the detail screen; the second takes a card
 * from choice through text and preview to a posted photo, then checks what FacebookStandIn
 * received.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    /**
     * The birthday is stored as month times 100 plus day, with a 1-based month, so 14 March is
     * 314; null gives 0, which the list is expected to leave out. The friend is saved so the
     * activities can load it, and later assertions use its mId.
     */
    private Friend friend(String id, String name, Calendar birthday) {
        Friend friend = new Friend();
        friend.mUserId = id;
        friend.mDisplayName = name;
        friend.mBirthday = birthday == null ? 0 : (birthday.get(Calendar.MONTH) + 1) * 100 + birthday.get(Calendar.DAY_OF_MONTH);
        friend.mSource = Source.Facebook;
        friend.save(mContext);
        return friend;
    }

    /**
     * Calendar rolls over month and year ends, so offsets near them still give real dates.
     */
    private static Calendar daysFromNow(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal;
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are ready
     * when this returns.
     */
    private static <T extends Activity> T start(Class<T> klass, Intent intent) {
        return Robolectric.buildActivity(klass, intent).setup().get();
    }


    @Test
    public void birthdaysListNextFirstAndOpenTheirView() throws Exception {
        // Expected order: upcoming birthdays by nearness, then the one three days ago, whose next
        // date is almost a year away; the friend with no birthday is not listed.
        friend("20", "Passed", daysFromNow(-3));
        Friend soon = friend("21", "Soon", daysFromNow(5));
        friend("22", "Later", daysFromNow(40));
        friend("23", "Unknown", null);
        BirthdayActivity birthdays = start(BirthdayActivity.class, IntentUtils.getBirthdayIntent(mContext));
        final ListView list = (ListView) birthdays.findViewById(R.id.list);
        // Waits until the three dated friends are listed before reading the items.
        TestSupport.waitFor(() -> list.getCount() == 3);
        assertEquals("Soon", ((Friend) list.getItemAtPosition(0)).mDisplayName);
        assertEquals("Later", ((Friend) list.getItemAtPosition(1)).mDisplayName);
        assertEquals("Passed", ((Friend) list.getItemAtPosition(2)).mDisplayName);

        // The click only records the started intent, so the detail screen is started by hand from
        // that intent.
        list.performItemClick(null, 0, 0);
        Intent viewIntent = shadowOf(birthdays).getNextStartedActivity();
        assertEquals(soon.mId, IntentUtils.getFriendId(viewIntent));
        final BirthdayViewActivity view = start(BirthdayViewActivity.class, viewIntent);
        TestSupport.waitFor(() -> TestSupport.text(view, R.id.name).equals("Soon"));
        // Follows from daysFromNow(5) used for this friend.
        assertEquals("5 days to go", TestSupport.text(view, R.id.remaining_days));
    }

    @Test
    public void cardIsChosenWrittenPreviewedAndPosted() throws Exception {
        // Signs in as user 10 and gives FacebookStandIn friend 21, matching the saved friend's id,
        // so the posted photo can be tagged.
        TestSupport.signInToFacebook(mContext, "10", "Ann");
        FacebookStandIn.addFriend(new JSONObject().put("id", "21").put("name", "Soon"));
        Friend soon = friend("21", "Soon", daysFromNow(5));
        final BirthdayViewActivity view = start(BirthdayViewActivity.class, IntentUtils.getBirthdayViewIntent(mContext, soon.mId));
        TestSupport.waitFor(() -> TestSupport.text(view, R.id.name).equals("Soon"));
        shadowOf(view).clickMenuItem(R.id.menu_card);
        final BirthdayCardActivity card = start(BirthdayCardActivity.class, shadowOf(view).getNextStartedActivity());
        ((ViewPager) card.findViewById(R.id.pager)).setCurrentItem(1, false);
        ((EditText) card.findViewById(R.id.edit_text)).setText("Happy birthday, Soon!");
        // Page 1 of the pager is the second card, which the preview intent must name card2; done
        // has to start the preview for a result with the request code the card screen checks.
        shadowOf(card).clickMenuItem(R.id.menu_done);
        ShadowActivity.IntentForResult preview = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(ActivityUtils.CARD_PREVIEW_REQUEST, preview.requestCode);
        assertEquals("card2", IntentUtils.getCardName(preview.intent));

        final BirthdayCardPreviewActivity post = start(BirthdayCardPreviewActivity.class, preview.intent);
        assertEquals("Happy birthday, Soon!", TestSupport.text(post, R.id.msg));
        shadowOf(post).clickMenuItem(R.id.menu_post);
        // Posting finishes the preview, so the test waits for that before reading the photos.
        TestSupport.waitFor(() -> post.isFinishing());
        List<JSONObject> photos = FacebookStandIn.getPhotos();
        assertEquals(1, photos.size());
        assertEquals("Happy birthday, Soon!", photos.get(0).getString("message"));
        assertEquals("21", photos.get(0).getJSONArray("tags").getJSONObject(0).getString("tag_uid"));
        // A positive byte count shows that an image was uploaded along with the text.
        assertTrue(photos.get(0).getInt("bytes") > 0);

        // Feeds the preview's result back to the card screen, which should then finish as well.
        shadowOf(card).receiveResult(preview.intent, shadowOf(post).getResultCode(), null);
        assertTrue(card.isFinishing());
    }
}
