/*
 * Handles the broadcast sent after an update. It shows a toast and then shows pending popup
 * messages from the database as dialogs: a new-version prompt, special layer questions and
 * tutorial notes. Each answer is posted to the server through NetPostService, and the answered
 * message is deleted locally so it is not shown again. Accepting a new version runs
 * newVersionRetriever off the main thread. That task downloads the APK with a progress
 * notification, checks that the file is complete and signed like the installed app, and then opens
 * the system installer. Dialogs use the Context given at construction, not the one passed to
 * onReceive.
 */
package pl.fenbenex.mediasync.background;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.db.models.PopupMessageSQL;
import pl.fenbenex.mediasync.models.TutorialMessage;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.services.MediaFileManager;
import pl.fenbenex.mediasync.utils.AppInfo;

/**
 * Receiver which handle response from update service
 */
public class UpdateResponseReceiver extends BroadcastReceiver {

    private final AppInfo appInfo;
    private final NetPostService netPostService;
    private final Context context;
    /**
     * ID of the download progress notification, which is cancelled when the download ends.
     */
    private static int NOTIFICATION_ID = 7;
    /**
     * Static, so it is shared by all instances and at most one new-version dialog is open at a
     * time. Only that dialog's buttons reset it, and the dialog is not cancelable, so a button
     * must be pressed.
     */
    private static boolean dialogOpen = false;
    private  Logger log = LoggerFactory.getLogger(UpdateResponseReceiver.class);
    /**
     * Dialogs from the last checkMessages call. They are cancelled before the next call shows new
     * ones.
     */
    private List<AlertDialog> mAlerts = new ArrayList<AlertDialog>();

    /**
     * The stored context builds every dialog, resolves strings and locates the files directory.
     */
    public UpdateResponseReceiver(Context context, AppInfo appInfo, NetPostService netPostService)
    {
        this.context = context;
        this.appInfo = appInfo;
        this.netPostService = netPostService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("pl.fenbenex.mediasync.TOKEN");

        // A null token shows a short generic text. Otherwise the token itself is shown for longer.
        if(token==null)
            Toast.makeText(context, context.getString(R.string.update_toast), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, token, Toast.LENGTH_LONG).show();

        checkMessages();
    }

    /**
     * Checks messages in database and display them if necessary.
     * Messages count: new version, tutorials, external layers
     */
    public void checkMessages()
    {
        // Unanswered messages stay in the database, so earlier dialogs are closed first to stop
        // duplicates stacking up. The new-version dialog is not in this list; dialogOpen guards it
        // instead.
        for(AlertDialog alert : mAlerts)
            alert.cancel();
        mAlerts.clear();

        newVersionMessage(MediaDbAdapter.getNewApkMessage());
        specialLayerMessages(MediaDbAdapter.getSpecialLayersMessages());
        tutorialMessages(MediaDbAdapter.getTutorialMessages());
    }

    /**
     * Displays special layer messages and react to user's actions
     * @param messages popups
     */
    private void specialLayerMessages(List<PopupMessageSQL> messages)
    {
        for(final PopupMessageSQL message : messages) {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.special_layer_title))
                    .setMessage(String.format(context.getString(R.string.special_layer_message), message.messageContent))
                    .setPositiveButton(context.getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // True records "yes". Deleting the message keeps it out of later
                            // checks.
                            netPostService.postSpecialLayerAsync(message.messageId, true);
                            message.delete();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Same as the positive button but posts false.
                            netPostService.postSpecialLayerAsync(message.messageId, false);
                            message.delete();
                            dialog.cancel();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .create();

            mAlerts.add(alertDialog);

            alertDialog.show();
        }
    }

    /**
     * Displays tutorial messages and send user's response to the server
     * @param messages
     */
    private void tutorialMessages(List<PopupMessageSQL> messages)
    {
        for(final PopupMessageSQL popup : messages){
            // The title, text and ID shown and posted come from this object, not from the raw
            // popup fields.
            final TutorialMessage tutorialMessage = popup.getTutorialMessage();

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(tutorialMessage.title)
                    .setMessage(tutorialMessage.message)
                    .setPositiveButton(context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            netPostService.postTutorialMessageAsync(tutorialMessage.id);
                            popup.delete();
                            dialog.cancel();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .create();

            mAlerts.add(alertDialog);

            alertDialog.show();
        }
    }

    /**
     * Displays new version message and react on users actions
     * @param popupMessageSQL new version "popup"
     */
    private void newVersionMessage(final PopupMessageSQL popupMessageSQL)
    {
        // Null means no new-version message is stored.
        if(popupMessageSQL != null && !dialogOpen) {
            dialogOpen = true;
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.new_version_dialog_title))
                    .setMessage(String.format(context.getString(R.string.new_version_dialog_message), popupMessageSQL.messageContent))
                    .setPositiveButton(context.getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The stored message is deleted before downloading, so a failed
                            // download is not offered again unless the message is stored again.
                            MediaDbAdapter.deleteApkMessage();
                            // messageId is passed as the version code and used only to name the
                            // downloaded file.
                            new newVersionRetriever().execute(popupMessageSQL.messageId);
                            dialogOpen = false;
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // "No" leaves the message in the database, so the next checkMessages
                            // shows it again.
                            dialogOpen = false;
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Clears new version cache
     */
    private void clearApkFiles()
    {
        File root = context.getFilesDir();
        File[] list = root.listFiles( new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith( ".apk" );
            }
        } );

        // Removes every .apk file in the app's internal files directory before a new download.
        for ( File f : list ) {
            f.delete();
        }
    }

    /**
     * Checks that the archive is a build of this application signed with the same certificates
     */
    private boolean isUpdateOfThisApp(File apkFile)
    {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNATURES reads the archive's signing certificates. A null result means the file
        // could not be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same count and order of signatures. An archive with no
            // signatures is rejected, so an empty list never matches.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Handles retrieving .apk from server.
     * If file is successfully downloaded, launches intent to install it.
     */
    class newVersionRetriever extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            int versionCode = params[0];

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // An empty string is sent when no token has been saved.
            String token = prefs.getString("saved_token", "");
            // For example, version code 42 gives "MediaSync_42.apk".
            String apkName = "MediaSync_"+Integer.toString(versionCode)+".apk";

            File apkFile = null;
            boolean downloaded = false;

            clearApkFiles();

            NotificationManager mNotifyManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                URL url = new URL(appInfo.getServerUrl() + "apk?token=" + token);
                URLConnection conexion = url.openConnection();
                // 10-second limits apply to connecting and to each read.
                conexion.setConnectTimeout(10000);
                conexion.setReadTimeout(10000);
                conexion.connect();

                // getContentLength returns -1 when the server sends no length.
                apkFile = MediaFileManager.getNewFile(context, apkName, conexion.getContentLength());

                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_download)
                        .setLargeIcon(icon)
                        .setContentTitle("MediaSync")
                        .setContentText("Downloading apk...")
                        .setOngoing(true);

                InputStream input = conexion.getInputStream();
                FileOutputStream output = new FileOutputStream(apkFile);

                byte data[] = new byte[1024];
                int total = 0;
                int progressUpdate = 500;
                int length = conexion.getContentLength();
                int count;

                // read returns -1 at end of stream, which ends the loop.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    total += count;
                    progressUpdate--;
                    //Set progress every 500 reads (up to 500*1024 B)
                    if(progressUpdate==0)
                    {
                        // With a known length this shows a determinate bar of total over length
                        // bytes.
                        mBuilder.setProgress(length, total, false);
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                        progressUpdate=500;
                    }
                }
                log.debug("Apk Download: downloaded "+apkFile.getAbsolutePath());

                output.flush();
                output.close();
                input.close();

                // Complete when the length is unknown (-1) or the byte count matches it. For
                // example, a length of 2000000 with 1999000 bytes read fails this check.
                downloaded = length < 0 || total == length;

            } catch (Exception e) {
                log.error("Downloading error", e.getMessage());
            } finally {
                // Runs after success or any exception, so the ongoing notification never lingers.
                mNotifyManager.cancel(NOTIFICATION_ID);
            }

            // The installer opens only for a complete, existing file with this app's package name
            // and signatures. Otherwise only an error is logged.
            if(downloaded && apkFile!=null && apkFile.exists() && isUpdateOfThisApp(apkFile)) {
                log.debug("Apk Download: opening " + apkFile.getAbsolutePath());
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
            else
            {
                log.error("Apk Downlaod: there is no apk file!");
            }

            return null;
        }
    }
}
