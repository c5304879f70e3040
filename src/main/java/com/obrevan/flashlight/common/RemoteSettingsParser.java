/*
 * Stores a remote JSON settings document in PrefDatabase, one preference per known field.
 * saveSettings parses the text, then walks a fixed list of field names in order, writing each
 * present field under its own stored name. Both the stored name and the value are passed through
 * UpdateChecker.encrypt, so any reader must apply the same call to the name it looks up. The
 * keepOld flag decides whether a field missing from the document erases its stored value or leaves
 * it in place. Every value is kept as text, so integer fields are turned into decimal strings
 * before they are stored.
 */
package com.obrevan.flashlight.common;

import android.content.Context;

import com.obrevan.flashlight.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

class RemoteSettingsParser {
    /**
     * Returns true once every field has been handled, and false when the text is not a valid JSON
     * object or a present field has the wrong type. The writes are not grouped: a JSONException
     * thrown by a non-numeric integer field stops the walk at that field. Fields handled earlier
     * are already written, later ones are untouched, and the method still returns false. With
     * keepOld false, the input "{}" returns true after removing every stored setting except the
     * two link settings, which an absent field never removes.
     */
    static boolean saveSettings(Context context, String jsonData, boolean keepOld) {
        // Every write and removal below goes through this one PrefDatabase instance, one call per
        // field as the fields are visited.
        PrefDatabase db = PrefDatabase.getInstance(context);
        try {
            // Parsing happens before any write, so text that is not a JSON object returns false
            // and leaves all stored settings as they were.
            JSONObject jObj = new JSONObject(jsonData);

            // Unlike the fields further down, the two link fields have no branch for an absent
            // key: when "new_message_link" is missing, nothing changes, whatever keepOld says.
            if (jObj.has("new_message_link")) {
                String link = jObj.getString("new_message_link");
                // A link equal to this fixed URL is not stored. Instead, the previously stored
                // link is removed unless keepOld is set. Any other string, including an empty one,
                // is stored.
                if (link.equals("http://remote-host.example/remote/app/flashlight/message_google.txt")) {
                    if (!keepOld)
                        db.removeSetting(UpdateChecker.encrypt("NewMessageLink"));
                } else {
                    // This is the only branch that writes the link, so the stored setting exists
                    // only while the server supplies a link other than the fixed URL.
                    db.putString(UpdateChecker.encrypt("NewMessageLink"), UpdateChecker.encrypt(link));
                }
            }

            // Follows the same rule as the message link, compared against its own fixed URL and
            // stored under "NewUpdateLink".
            if (jObj.has("new_update_link")) {
                String link = jObj.getString("new_update_link");
                if (link.equals("http://remote-host.example/remote/app/flashlight/setting_google.txt")) {
                    if (!keepOld)
                        db.removeSetting(UpdateChecker.encrypt("NewUpdateLink"));
                } else {
                    db.putString(UpdateChecker.encrypt("NewUpdateLink"), UpdateChecker.encrypt(link));
                }
            }

            // From here on, every field follows one pattern: if present, it is overwritten; if
            // absent, it is removed when keepOld is false and keeps its earlier value when keepOld
            // is true.
            if (jObj.has("send_stat")) {
                // getInt accepts a JSON number or a numeric string and throws JSONException for
                // anything else. A fractional number such as 2.7 is truncated to 2 and stored as
                // "2".
                int send_stat = jObj.getInt("send_stat");
                // StatsSender.sendPushStat reads this same stored name and sends statistics only
                // when the decrypted text is exactly "1". A document with "send_stat": 0 stores
                // "0" and stops those reports. After a removal, that reader is left with the
                // encrypted "1" it passes as its fallback argument.
                db.putString(UpdateChecker.encrypt("SendStat"), UpdateChecker.encrypt("" + send_stat));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("SendStat"));
            }

            // The JSON name and the stored name differ here ("fetch_setting_start_app" becomes
            // "FetchSettingInStartApp"). Renaming either side means changing this mapping and
            // every reader of the stored name.
            if (jObj.has("fetch_setting_start_app")) {
                int fetch = jObj.getInt("fetch_setting_start_app");
                db.putString(UpdateChecker.encrypt("FetchSettingInStartApp"), UpdateChecker.encrypt("" + fetch));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("FetchSettingInStartApp"));
            }

            // The value is read as an integer and stored as its decimal text, so 57 becomes "57".
            if (jObj.has("app_publish_version")) {
                int app_publish_version = jObj.getInt("app_publish_version");
                db.putString(UpdateChecker.encrypt("AppPublishVersion"), UpdateChecker.encrypt("" + app_publish_version));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AppPublishVersion"));
            }

            // A value given as the JSON string "30" is also accepted by getInt and is stored as
            // "30", the same as the number 30.
            if (jObj.has("ads_rotate_period")) {
                int ads_rotate_period = jObj.getInt("ads_rotate_period");
                db.putString(UpdateChecker.encrypt("AdsRotatePeriod"), UpdateChecker.encrypt("" + ads_rotate_period));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AdsRotatePeriod"));
            }

            // The control, gift and fill fields below are all integers handled the same way. Where
            // a JSON name ends in a digit, the stored name ends in the same digit, and that suffix
            // must match between this parser and its readers.
            if (jObj.has("adad_control")) {
                int adad_control = jObj.getInt("adad_control");
                db.putString(UpdateChecker.encrypt("AdadControl"), UpdateChecker.encrypt("" + adad_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AdadControl"));
            }

            if (jObj.has("clickyab_control")) {
                int clickyab_control = jObj.getInt("clickyab_control");
                db.putString(UpdateChecker.encrypt("ClickYabControl"), UpdateChecker.encrypt("" + clickyab_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("ClickYabControl"));
            }

            if (jObj.has("magnet_control")) {
                int magnet_control = jObj.getInt("magnet_control");
                db.putString(UpdateChecker.encrypt("MagnetControl"), UpdateChecker.encrypt("" + magnet_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("MagnetControl"));
            }

            if (jObj.has("magnet_control1")) {
                int magnet_control1 = jObj.getInt("magnet_control1");
                db.putString(UpdateChecker.encrypt("MagnetControl1"), UpdateChecker.encrypt("" + magnet_control1));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("MagnetControl1"));
            }

            if (jObj.has("magnet_control2")) {
                int magnet_control2 = jObj.getInt("magnet_control2");
                db.putString(UpdateChecker.encrypt("MagnetControl2"), UpdateChecker.encrypt("" + magnet_control2));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("MagnetControl2"));
            }

            if (jObj.has("magnet_control3")) {
                int magnet_control3 = jObj.getInt("magnet_control3");
                db.putString(UpdateChecker.encrypt("MagnetControl3"), UpdateChecker.encrypt("" + magnet_control3));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("MagnetControl3"));
            }

            // The three banner id fields are read with getString, so the value is stored as text
            // as given, without going through an integer conversion.
            if (jObj.has("magnet_native_banner_id1")) {
                String magnet_native_banner_id1 = jObj.getString("magnet_native_banner_id1");
                db.putString(UpdateChecker.encrypt("Magnet_Native_Banner_ID1"), UpdateChecker.encrypt(magnet_native_banner_id1));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("Magnet_Native_Banner_ID1"));
            }

            if (jObj.has("magnet_native_banner_id2")) {
                String magnet_native_banner_id2 = jObj.getString("magnet_native_banner_id2");
                db.putString(UpdateChecker.encrypt("Magnet_Native_Banner_ID2"), UpdateChecker.encrypt(magnet_native_banner_id2));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("Magnet_Native_Banner_ID2"));
            }

            if (jObj.has("magnet_native_banner_id3")) {
                String magnet_native_banner_id3 = jObj.getString("magnet_native_banner_id3");
                db.putString(UpdateChecker.encrypt("Magnet_Native_Banner_ID3"), UpdateChecker.encrypt(magnet_native_banner_id3));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("Magnet_Native_Banner_ID3"));
            }

            // This field and the rest of the integer block are independent of each other. Any one
            // can be present or absent without affecting the others, and only a type error in one
            // of them stops the walk.
            if (jObj.has("admob_control")) {
                int admob_control = jObj.getInt("admob_control");
                db.putString(UpdateChecker.encrypt("AdMobControl"), UpdateChecker.encrypt("" + admob_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AdMobControl"));
            }

            if (jObj.has("appbrain_control")) {
                int appbrain_control = jObj.getInt("appbrain_control");
                db.putString(UpdateChecker.encrypt("AdsAppBrainControl"), UpdateChecker.encrypt("" + appbrain_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AdsAppBrainControl"));
            }

            if (jObj.has("tapsell_std_control")) {
                int tapsell_std_control = jObj.getInt("tapsell_std_control");
                db.putString(UpdateChecker.encrypt("TapsellStdBannerControl"), UpdateChecker.encrypt("" + tapsell_std_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("TapsellStdBannerControl"));
            }

            if (jObj.has("tapsell_control1")) {
                int tapsell_control1 = jObj.getInt("tapsell_control1");
                db.putString(UpdateChecker.encrypt("TapsellControl1"), UpdateChecker.encrypt("" + tapsell_control1));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("TapsellControl1"));
            }

            if (jObj.has("tapsell_control2")) {
                int tapsell_control2 = jObj.getInt("tapsell_control2");
                db.putString(UpdateChecker.encrypt("TapsellControl2"), UpdateChecker.encrypt("" + tapsell_control2));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("TapsellControl2"));
            }

            if (jObj.has("tapsell_control3")) {
                int tapsell_control3 = jObj.getInt("tapsell_control3");
                db.putString(UpdateChecker.encrypt("TapsellControl3"), UpdateChecker.encrypt("" + tapsell_control3));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("TapsellControl3"));
            }

            if (jObj.has("tapsell_gift1")) {
                int tapsell_gift1 = jObj.getInt("tapsell_gift1");
                db.putString(UpdateChecker.encrypt("TapsellGift1"), UpdateChecker.encrypt("" + tapsell_gift1));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("TapsellGift1"));
            }

            if (jObj.has("tapsell_gift2")) {
                int tapsell_gift2 = jObj.getInt("tapsell_gift2");
                db.putString(UpdateChecker.encrypt("TapsellGift2"), UpdateChecker.encrypt("" + tapsell_gift2));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("TapsellGift2"));
            }

            if (jObj.has("magnet_gift")) {
                int magnet_gift = jObj.getInt("magnet_gift");
                db.putString(UpdateChecker.encrypt("MagnetGift"), UpdateChecker.encrypt("" + magnet_gift));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("MagnetGift"));
            }

            if (jObj.has("appbrain_gift")) {
                int appbrain_gift = jObj.getInt("appbrain_gift");
                db.putString(UpdateChecker.encrypt("AppBrainGift"), UpdateChecker.encrypt("" + appbrain_gift));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AppBrainGift"));
            }

            if (jObj.has("no_gift")) {
                int no_gift = jObj.getInt("no_gift");
                db.putString(UpdateChecker.encrypt("NoGift"), UpdateChecker.encrypt("" + no_gift));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("NoGift"));
            }

            // The stored name "AdsNoFillControl" carries a prefix that the JSON name
            // "no_fill_control" lacks, so the stored name cannot be derived from the JSON name
            // mechanically.
            if (jObj.has("no_fill_control")) {
                int no_fill_control = jObj.getInt("no_fill_control");
                db.putString(UpdateChecker.encrypt("AdsNoFillControl"), UpdateChecker.encrypt("" + no_fill_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AdsNoFillControl"));
            }

            // The five exit fields that start here follow the same pattern, and each is stored
            // under a name beginning with "ExitAds".
            if (jObj.has("exit_ads_magnet_control")) {
                int exit_ads_magnet_control = jObj.getInt("exit_ads_magnet_control");
                db.putString(UpdateChecker.encrypt("ExitAdsMagnetControl"), UpdateChecker.encrypt("" + exit_ads_magnet_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("ExitAdsMagnetControl"));
            }

            if (jObj.has("exit_ads_adad_control")) {
                int exit_ads_adad_control = jObj.getInt("exit_ads_adad_control");
                db.putString(UpdateChecker.encrypt("ExitAdsAdadControl"), UpdateChecker.encrypt("" + exit_ads_adad_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("ExitAdsAdadControl"));
            }

            if (jObj.has("exit_ads_appbrain_control")) {
                int exit_ads_appbrain_control = jObj.getInt("exit_ads_appbrain_control");
                db.putString(UpdateChecker.encrypt("ExitAdsAppBrainControl"), UpdateChecker.encrypt("" + exit_ads_appbrain_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("ExitAdsAppBrainControl"));
            }

            if (jObj.has("exit_ads_tapsell_control")) {
                int exit_ads_tapsell_control = jObj.getInt("exit_ads_tapsell_control");
                db.putString(UpdateChecker.encrypt("ExitAdsTapsellControl"), UpdateChecker.encrypt("" + exit_ads_tapsell_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("ExitAdsTapsellControl"));
            }

            if (jObj.has("exit_ads_no_fill_control")) {
                int exit_ads_no_fill_control = jObj.getInt("exit_ads_no_fill_control");
                db.putString(UpdateChecker.encrypt("ExitAdsNoFillControl"), UpdateChecker.encrypt("" + exit_ads_no_fill_control));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("ExitAdsNoFillControl"));
            }

            // From here on, the fields are read as strings. "update_period" is stored under
            // "UpTime" as raw text, with no number parsing here, so a value such as "abc" is
            // stored unchanged.
            if (jObj.has("update_period")) {
                String time = jObj.getString("update_period");
                db.putString(UpdateChecker.encrypt("UpTime"), UpdateChecker.encrypt(time));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("UpTime"));
            }

            // The stored name "showUpdateNotify" starts with a lower-case letter, unlike its
            // neighbours, and readers must look it up with exactly this spelling.
            if (jObj.has("show_update_notify")) {
                String notify = jObj.getString("show_update_notify");
                db.putString(UpdateChecker.encrypt("showUpdateNotify"), UpdateChecker.encrypt(notify));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("showUpdateNotify"));
            }

            // The value is stored as text under "AntiHack", with no check of its content.
            if (jObj.has("anti_hack")) {
                String antiHack = jObj.getString("anti_hack");
                db.putString(UpdateChecker.encrypt("AntiHack"), UpdateChecker.encrypt(antiHack));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("AntiHack"));
            }

            if (jObj.has("show_notify")) {
                String notify = jObj.getString("show_notify");
                db.putString(UpdateChecker.encrypt("ShowNotify"), UpdateChecker.encrypt(notify));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("ShowNotify"));
            }

            // The whole market list is kept as one string and is not split into separate entries
            // here.
            if (jObj.has("market_list")) {
                String market_list = jObj.getString("market_list");
                db.putString(UpdateChecker.encrypt("MarketList"), UpdateChecker.encrypt(market_list));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("MarketList"));
            }

            // This field is read with getString, so its text is stored as received, without
            // conversion through an integer.
            if (jObj.has("new_message_number")) {
                String new_message_number = jObj.getString("new_message_number");
                db.putString(UpdateChecker.encrypt("NewMessageNumber"), UpdateChecker.encrypt(new_message_number));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("NewMessageNumber"));
            }

            if (jObj.has("new_version_code")) {
                String new_version_code = jObj.getString("new_version_code");
                db.putString(UpdateChecker.encrypt("NewVersionCode"), UpdateChecker.encrypt(new_version_code));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("NewVersionCode"));
            }

            // The per-store version fields map by position to "VerMarket1" through "VerMarket9",
            // in the order they appear here. Readers see only these numbered names, so adding a
            // store means giving it the next free number.
            if (jObj.has("ver_bazaar")) {
                String ver_bazaar = jObj.getString("ver_bazaar");
                // The stored name carries only the number, so the JSON field name is lost once the
                // value is saved.
                db.putString(UpdateChecker.encrypt("VerMarket1"), UpdateChecker.encrypt(ver_bazaar));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket1"));
            }

            if (jObj.has("ver_cando")) {
                String ver_cando = jObj.getString("ver_cando");
                db.putString(UpdateChecker.encrypt("VerMarket2"), UpdateChecker.encrypt(ver_cando));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket2"));
            }

            if (jObj.has("ver_myket")) {
                String ver_myket = jObj.getString("ver_myket");
                db.putString(UpdateChecker.encrypt("VerMarket3"), UpdateChecker.encrypt(ver_myket));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket3"));
            }

            if (jObj.has("ver_plazza")) {
                String ver_plazza = jObj.getString("ver_plazza");
                db.putString(UpdateChecker.encrypt("VerMarket4"), UpdateChecker.encrypt(ver_plazza));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket4"));
            }

            if (jObj.has("ver_iranapp")) {
                String ver_iranapp = jObj.getString("ver_iranapp");
                db.putString(UpdateChecker.encrypt("VerMarket5"), UpdateChecker.encrypt(ver_iranapp));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket5"));
            }

            if (jObj.has("ver_parshub")) {
                String ver_parshub = jObj.getString("ver_parshub");
                db.putString(UpdateChecker.encrypt("VerMarket6"), UpdateChecker.encrypt(ver_parshub));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket6"));
            }

            if (jObj.has("ver_apinik")) {
                String ver_apinik = jObj.getString("ver_apinik");
                db.putString(UpdateChecker.encrypt("VerMarket7"), UpdateChecker.encrypt(ver_apinik));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket7"));
            }

            if (jObj.has("ver_direct")) {
                String ver_direct = jObj.getString("ver_direct");
                db.putString(UpdateChecker.encrypt("VerMarket8"), UpdateChecker.encrypt(ver_direct));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket8"));
            }

            // This is the last numbered version field, stored as "VerMarket9". It is also the
            // final field visited before the method reports success.
            if (jObj.has("ver_googleplay")) {
                String ver_googleplay = jObj.getString("ver_googleplay");
                db.putString(UpdateChecker.encrypt("VerMarket9"), UpdateChecker.encrypt(ver_googleplay));
            } else if (!keepOld) {
                db.removeSetting(UpdateChecker.encrypt("VerMarket9"));
            }

            // Reached only when every present field had the expected type.
            DebugLog.debug("AAA", "Json Data Save finished");
            // Returns true even when the document held none of the known fields.
            return true;
        } catch (JSONException e) {
            // Error in converting to JSONObject
            DebugLog.error("JSON Parser", "Error parsing data " + e.toString());
        }
        // Reached only through the JSONException handler, after the parse or type error has been
        // logged.
        return false;
    }
}
