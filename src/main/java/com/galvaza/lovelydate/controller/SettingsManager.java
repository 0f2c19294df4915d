/*
 * Builds the rows of a settings list from the R.xml.settings resource and draws them through an
 * adapter that uses one layout per row kind. The constructor parses the XML once into mSettings,
 * and the adapter is built over that same list, so updateSettingBadge can edit a row in place and
 * then ask the adapter to redraw. Switch rows report clicks through the listener given to
 * setOnSwitchChangeListener. The Facebook row reads its title and picture from the FacebookManager
 * given to setSnManager; until that is set, the row shows only the sync prompt.
 */
package com.galvaza.lovelydate.controller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class SettingsManager {

    private static final String TAG = LogHelper.getTag(SettingsManager.class);

    private static final String SETTING_TAG = "setting";

    /**
     * Backing list shared with mSettingsAdapter, since ArrayAdapter keeps the list it is given;
     * changes made here show once notifyDataSetChanged is called.
     */
    private final List<Setting> mSettings;
    private final SettingsAdapter mSettingsAdapter;
    private final Preferences mPreferences;
    /**
     * Null until setOnSwitchChangeListener is called; switch clicks made before then are dropped.
     */
    private OnSwitchChangeListener mOnSwitchChangeListener;
    /**
     * Null until setSnManager is called; while it is null, the Facebook row shows the sync prompt
     * and the setting's own icon.
     */
    private FacebookManager mFacebookManager;

    public SettingsManager(Context context) {
        // The adapter must be built after parsing because it wraps this list; mPreferences can be
        // assigned afterwards, since the adapter reads it only when drawing a switch row.
        mSettings = loadSettings(context);
        mSettingsAdapter = new SettingsAdapter(context, mSettings);
        mPreferences = Preferences.getInstance(context);
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
        mOnSwitchChangeListener = listener;
    }

    public SettingsAdapter getAdapter() {
        return mSettingsAdapter;
    }

    public void setSnManager(FacebookManager facebookManager) {
        mFacebookManager = facebookManager;
    }

    /**
     * Walks the XML event stream and turns each start tag named setting into a Setting, skipping
     * every other tag. On a parse or read error, the error is logged and the settings read so far
     * are returned, so a broken file gives a shorter list rather than an exception. The parser is
     * closed in every case.
     */
    private List<Setting> loadSettings(Context context) {
        Resources res = context.getResources();
        XmlResourceParser xml = res.getXml(R.xml.settings);
        List<Setting> list = new ArrayList<>();

        try {
            int xmlEventType;
            // Iterate over the XML tags
            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG) {
                    String element = xml.getName();
                    if (SETTING_TAG.equals(element)) {
                        // Process setting tag; indices follow the Settings styleable
                        Setting setting = new Setting();
                        TypedArray ta = res.obtainAttributes(xml, R.styleable.Settings);
                        setting.id = ta.getResourceId(R.styleable.Settings_id, 0);
                        setting.title = ta.getString(R.styleable.Settings_settingTitle);
                        // The integer attribute indexes SettingType.values(), so the XML values
                        // must follow the declaration order Button, Switch, Header, Facebook; for
                        // example, 2 gives Header. When the attribute is missing, Button's ordinal
                        // 0 is used.
                        setting.settingType = SettingType.values()[ta.getInteger
                                (R.styleable.Settings_type,
                                        SettingType.Button.ordinal())];
                        setting.defaultValue = ta.getString(R.styleable.Settings_defaultValue);
                        // 0 means no icon; Button and Switch rows hide the icon view for it.
                        setting.icon = ta.getResourceId(R.styleable.Settings_settingIcon, 0);
                        list.add(setting);
                        // Returns the TypedArray for reuse, so it must not be read after this
                        // point.
                        ta.recycle();
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "parse settings.xml error", e);
        } catch (IOException e) {
            Log.e(TAG, "parse settings.xml error", e);
        } finally {
            xml.close();
        }
        return list;
    }

    /**
     * Replaces defaultValue on the first setting whose id matches, then redraws the list. Button
     * rows show that value as the subtitle, and a null badge hides it. If no id matches, nothing
     * changes and no redraw is requested.
     */
    public void updateSettingBadge(int id, String badge) {
        for (Setting setting : mSettings) {
            if (setting.id == id) {
                setting.defaultValue = badge;
                mSettingsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public interface OnSwitchChangeListener {
        void onSwitchChanged(Setting setting, boolean checked);
    }

    public static enum SettingType {
        Button, Switch, Header, Facebook
    }

    /**
     * One row parsed from XML. Its fields are package-private, so loadSettings, updateSettingBadge
     * and the adapter write them directly, while other code reads them through the getters.
     */
    public static class Setting {

        SettingType settingType;
        String title;
        /**
         * Subtitle of Button rows and the badge slot that updateSettingBadge overwrites; for
         * Switch rows, only whether it is non-null matters.
         */
        String defaultValue;
        int id;
        int icon;

        public SettingType getSettingType() {
            return settingType;
        }

        public String getTitle() {
            return title;
        }

        public int getId() {
            return id;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public int getIcon() {
            return icon;
        }

        @Override
        public String toString() {
            return "Setting=" + settingType + "," + title + "," + defaultValue + "," + id + "," +
                    icon;
        }
    }

    /**
     * Caches one row's child views so findViewById runs only when the row is first inflated. A
     * field is null when that row's layout lacks the id.
     */
    private static class SettingViewHolder {
        private final TextView titleView;
        private final ImageView iconView;
        private final TextView subtitleView;
        private final Switch switchView;

        public SettingViewHolder(View settingView) {
            titleView = (TextView) settingView.findViewById(R.id.title);
            subtitleView = (TextView) settingView.findViewById(R.id.sub_title);
            iconView = (ImageView) settingView.findViewById(R.id.icon);
            switchView = (Switch) settingView.findViewById(R.id.switch_view);
        }

    }

    /**
     * The Settings Adapter
     */
    public class SettingsAdapter extends ArrayAdapter<Setting> {

        public SettingsAdapter(Context context, List<Setting> data) {
            super(context, R.layout.settings_button, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the shared mSettings list by position; the setting's kind picks which layout
            // builder runs.
            Setting setting = getItem(position);
            View view;
            switch (setting.settingType) {
                case Switch:
                    view = getSwitchView(setting, convertView);
                    break;
                case Header:
                    view = getHeaderView(setting, convertView);
                    break;
                case Facebook:
                    view = getFacebookView(setting, convertView);
                    break;
                default:
                    view = getButtonView(setting, convertView);
                    break;
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked or selected; every other kind can.
            return getItem(position).settingType != SettingType.Header;
        }

        @Override
        public int getItemViewType(int position) {
            // Setting 有几种类型, 列表布局就有几种变种;
            return getItem(position).settingType.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every ordinal that getItemViewType returns; because both come from
            // SettingType, adding a kind keeps them in step.
            return SettingType.values().length;
        }

        /**
         * Inflates settings_button only when no recycled view is passed. Since the view type is
         * the setting kind, a recycled view here comes from another Button row and carries a
         * SettingViewHolder tag. Each optional part is hidden when its value is missing, so a
         * reused row does not keep the previous row's text or icon.
         */
        private View getButtonView(Setting setting, View convertView) {
            SettingViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.settings_button, null);
                holder = new SettingViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SettingViewHolder) convertView.getTag();
            }

            if (setting.title != null) {
                holder.titleView.setText(setting.title);
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

            if (setting.defaultValue != null) {
                holder.subtitleView.setText(setting.defaultValue);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            if (setting.icon != 0) {
                holder.iconView.setImageResource(setting.icon);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Header rows bind only the title; the subtitle, icon and switch are never touched here.
         */
        private View getHeaderView(Setting setting, View convertView) {
            SettingViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.settings_header, null);
                holder = new SettingViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SettingViewHolder) convertView.getTag();
            }

            if (setting.title != null) {
                holder.titleView.setText(setting.title);
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * The click listener is attached once, when the row is first inflated, and it reports the
         * Setting passed on that call together with the switch's state after the click.
         */
        private View getSwitchView(final Setting setting, View convertView) {
            final SettingViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.settings_switch, null);
                holder = new SettingViewHolder(convertView);
                final Switch switchView = holder.switchView;
                // A click listener is used rather than a checked-change listener, so the
                // setChecked call made while binding below does not notify
                // mOnSwitchChangeListener.
                switchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnSwitchChangeListener != null) {
                            mOnSwitchChangeListener.onSwitchChanged(setting, switchView.isChecked());
                        }
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (SettingViewHolder) convertView.getTag();
            }

            if (setting.title != null) {
                holder.titleView.setText(setting.title);
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

            if (setting.defaultValue != null) {
                // The checked state comes from the passcode preference, not from defaultValue;
                // defaultValue only decides whether the state is bound at all.
                holder.switchView.setChecked(mPreferences.isPasscodeOn());
            }

            if (setting.icon != 0) {
                holder.iconView.setImageResource(setting.icon);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Shows the logged-in Facebook account's name and profile picture. The flag updated
         * records whether account data was shown, so the fallback below runs in every other case:
         * no manager, logged out, or no account.
         */
        private View getFacebookView(Setting setting, View convertView) {
            SettingViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.settings_fb_button, null);
                holder = new SettingViewHolder(convertView);

                NetworkImageView iconView = (NetworkImageView) holder.iconView;
                // Placeholder drawable that the NetworkImageView shows while a profile URL is
                // loading.
                iconView.setDefaultImageResId(setting.icon);
                convertView.setTag(holder);
            } else {
                holder = (SettingViewHolder) convertView.getTag();
            }

            boolean updated = false;
            if (mFacebookManager != null && mFacebookManager.isLogin()) {
                SnAccount acc = mFacebookManager.getSnAccount();
                if (acc != null) {
                    updated = true;
                    holder.titleView.setText(acc.mDisplayName);
                    if (!TextUtils.isEmpty(acc.mProfileIcon)) {
                        NetworkImageView iconView = (NetworkImageView) holder.iconView;
                        // Loads through the shared Volley image loader, whose cache is the app
                        // ImageCache; when the profile URL is empty, the icon keeps whatever it
                        // showed before.
                        iconView.setImageUrl(acc.mProfileIcon, VolleyController.getInstance()
                                .getImageLoader());
                    }
                }
            }

            if (!updated) {
                holder.titleView.setText(R.string.s_mm_sync_fb);
                holder.iconView.setImageResource(setting.icon);
            }
            return convertView;
        }
    }
}
