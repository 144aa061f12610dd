/*
 * Keeps small reward state on the device. Flags for one-time earn actions live in the earncoin
 * preferences under the key constants. A daily reward compares a stored yyyy-MM-dd date in default
 * preferences with today. Level, coins and last level id are packed as level|coins|lastLevelId in
 * the private file thewords.dat. checkRewarded ties these together: once a day has passed since
 * the stored date, it adds 100 coins to the file, stores today and shows a dialog.
 */
package com.MB.pic4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class earn_cla {

    public static final String FACEBOOK = "Facebook";
    public static final String SHAREAPP = "ShareApp";
    public static final String RATEUS = "Rateus";
    public static final String YOUTUBE = "Youtube";
    public static final String INSTAGRAM = "Instagram";
    public static final String video = "video";

    public static Boolean getIfEarnButtonClicked(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("earncoin", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static void setIfEarnButtonClicked(Context context, String key, Boolean clicked) {
        SharedPreferences prefs = context.getSharedPreferences("earncoin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, clicked);
        // commit writes synchronously, so a read right after sees the flag.
        editor.commit();
    }

    /**
     * Marks that no reward date has been stored yet.
     */
    public static final String DEFAULT_REWARDED_DATE = "-1";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPref(context).edit();
    }

    private static void setRewardedDatePref(Context context) {
        getEditor(context)
                .putString(context.getPackageName() + ".PREF_REWARDED_DATE", getCurrentDate())
                .apply();
    }

    private static String getRewardedDatePref(Context context) {
        return getPref(context)
                .getString(context.getPackageName() + ".PREF_REWARDED_DATE", DEFAULT_REWARDED_DATE);
    }

    private static String formatDate(Date date) {
        // Locale.ENGLISH keeps digits ASCII so stored and current date strings stay comparable as
        // text.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        return dateFormat.format(date);
    }

    private static String getCurrentDate() {
        return formatDate(new Date());
    }

    private static String addDay(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            // If parsing fails the calendar keeps the current time, so the result is the day after
            // today.
            cal.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        cal.add(Calendar.DATE, 1);
        return formatDate(new Date(cal.getTimeInMillis()));
    }

    private static boolean isRewardedDate(Context context) {
        String rewardedDate = getRewardedDatePref(context);
        // With no stored date, today is recorded so a later day can qualify; this call still
        // compares using the default value.
        if (rewardedDate.equals(DEFAULT_REWARDED_DATE))
            setRewardedDatePref(context);
        // Zero-padded yyyy-MM-dd strings sort like dates. A date stored one day back plus a day
        // equals today, giving 0 and a reward; a date stored today gives tomorrow, which sorts
        // after today.
        return addDay(rewardedDate).compareTo(getCurrentDate()) <= 0;
    }

    public static void showReward(Activity activity) {
        final Dialog dialog =  new Dialog(activity);
        dialog.setContentView(R.layout.reset_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation;
        dialog.setTitle(activity.getString(R.string.rewarded));
        TextView text = dialog.findViewById(R.id.text);
        text.setText(activity.getString(R.string.rewarded_date));
        // Only the OK button stays visible, and it just dismisses the dialog.
        dialog.findViewById(R.id.reset_cancel).setVisibility(View.GONE);
        Button reset = dialog.findViewById(R.id.reset_ok);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static boolean fileExist(Context con){
        String path=con.getFilesDir()+ File.separator+"thewords.dat";
        File file=new File(path);
        return file.exists();
    }
    public static String[] readData(Context con){
        String content="";
        try {
            InputStream input=con.openFileInput("thewords.dat");
            if(input!=null){
                InputStreamReader isr=new InputStreamReader(input);
                BufferedReader br=new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String s;
                // readLine drops line breaks, so the whole file becomes one string before
                // splitting on the pipe character.
                while((s=br.readLine())!=null){
                    sb.append(s);
                }
                input.close();
                content=sb.toString();
            }
        }catch (IOException ignored){}
        return content.split("\\|");
    }

    public static void writeData(Context con,String data) {
        try {
            OutputStreamWriter out = new OutputStreamWriter(con.openFileOutput("thewords.dat", Context.MODE_PRIVATE));
            out.write(data);
            out.close();
        } catch (IOException ignored) {}
    }

    private static void updateCoins(Context con) {
        String[] data=readData(con);
        // Fewer than two fields means no saved progress, so level 1 and 25 coins are used; the
        // last level id is -1 without a third field. Example: 3|40|7 is written back as 3|140|7,
        // and an empty file becomes 1|125|-1.
        String level= data.length>1 ?data[0]:"1";
        String coins=(data.length>1)?data[1]:"25";
        // parseInt throws NumberFormatException if the coin field is not a number.
        int newCoins=Integer.parseInt(coins);
        String lastLevelId=data.length > 2 ?data[2]:"-1";
        newCoins+=100;
        writeData(con, level+"|"+newCoins+"|"+lastLevelId);
    }
    public static  void checkRewarded(Activity con)
    {
        // Coins are added and today stored before the dialog shows, so calling this again the same
        // day gives no second reward.
        if (isRewardedDate(con)) {
            updateCoins(con);
            setRewardedDatePref(con);
            showReward(con);
        }
    }
}
