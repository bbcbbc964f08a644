/*
 * Runs a full-screen MRAID interstitial for one ad at a time. setupAd reads the content, URL,
 * instance id and video flag from the current intent, writes supporting files first when the flag
 * is set, and builds an MRAIDInterstitial whose listener shows it once loaded and finishes the
 * activity when it hides. Close and click events go out as local broadcasts whose action ends in
 * the instance id, and each is guarded by a flag so it fires at most once. The open-browser path
 * sets both flags, hands the URL to the native feature controller and then finishes, so finish
 * sends no close broadcast afterwards. onNewIntent swaps the intent before calling setupAd again,
 * because setupAd always reads getIntent().
 */
package com.belvovik.mobileads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.torroza.sourcekit.mraid.Assets;
import org.torroza.sourcekit.mraid.HTMLTemplate;
import org.torroza.sourcekit.mraid.MRAIDInterstitial;
import org.torroza.sourcekit.mraid.MRAIDInterstitialListener;
import org.torroza.sourcekit.mraid.MRAIDNativeFeatureController;
import org.torroza.sourcekit.mraid.MRAIDNativeFeatureHelper;
import org.torroza.sourcekit.mraid.MRAIDNativeFeatureListener;

/**
 * Hosts a full-screen MRAID interstitial built from the intent extras. It reports closing and
 * clicking by action names suffixed with the instance id. For example, ".closed" with instance 3
 * becomes "com.belvovik.mobileads.InterstitialActivity.closed3", so each listener only hears its own
 * ad.
 */
public class BelvovikInterstitialActivity extends Activity {

    /**
     * Id read from the intent extra, or 0 when the extra is absent. It is appended to every
     * broadcast action and passed to openBrowser, so setupAd must set it before any notification
     * goes out.
     */
    private int interstitialInstance;

    /**
     * Current ad view. setupAd assigns a new one on each call, and onPause and onResume drive it.
     */
    private MRAIDInterstitial mraidInterstitial;

    /**
     * Each flag makes its notification go out at most once. onNewIntent resets the click flag for
     * the new ad; the close flag is never reset.
     */
    private boolean mIsNotificationHandled = false;
    private boolean mIsClickHandled = false;

    /**
     * Feature names handed to MRAIDNativeFeatureHelper on the open-browser path. The static block
     * builds the list once per class, and it holds only inlineVideo, the same single entry as the
     * array setupAd gives to MRAIDInterstitial.
     */
    private static final ArrayList<String> mSupportedNativeFeaturesList;

    static {
        mSupportedNativeFeaturesList = new ArrayList<String>();
        mSupportedNativeFeaturesList.add("inlineVideo");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad is built from getIntent(), so on first creation this reads the launching intent's
        // extras.
        setupAd();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Only the reference is cleared here; setupAd then assigns a freshly built
        // MRAIDInterstitial.
        if (null != mraidInterstitial) {
            mraidInterstitial = null;
        }
        // setIntent must come before setupAd, which reads its extras through getIntent(). Without
        // it, the new ad would be built from the old intent's content and instance id.
        setIntent(newIntent);
        // Cleared so that the new ad can report its first click, which goes out under the instance
        // id setupAd reads next.
        mIsClickHandled = false;
        setupAd();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the base class pauses, and the null check covers an unset
        // reference.
        if (mraidInterstitial != null)
            mraidInterstitial.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is resumed after super.onResume, the reverse of the pause order.
        if (mraidInterstitial != null)
            mraidInterstitial.resume();
    }

    @Override
    public void finish() {
        // The hide callback and the open-browser path both end here, so the close broadcast is
        // attempted in this one place. The flag inside notifyForClosingAd keeps it to a single
        // send.
        notifyForClosingAd("com.belvovik.mobileads.InterstitialActivity.closed");
        super.finish();
    }

    private MRAIDInterstitialListener mraidInterstitialListener = new MRAIDInterstitialListener() {

        @Override
        public void mraidInterstitialLoaded(MRAIDInterstitial interstitial) {
            // The ad is shown as soon as loading completes; nothing else in this class calls show.
            interstitial.show();
        }

        @Override
        public void mraidInterstitialShow(MRAIDInterstitial interstitial) {

        }

        @Override
        public void mraidInterstitialHide(MRAIDInterstitial interstitial) {
            // The guard stops finish, and with it a second close attempt, from running when the
            // hide arrives while the activity is already finishing, as it is after the
            // open-browser path.
            if (!isFinishing()) {
                finish();
            }
        }
    };

    /**
     * Only the browser callback does any work; the other native features are left empty.
     */
    private MRAIDNativeFeatureListener mraidNativeListener = new MRAIDNativeFeatureListener() {

        @Override
        public void mraidNativeFeaturePlayVideo(String url) {
            //Nothing to do.
        }

        @Override
        public void mraidNativeFeatureOpenBrowser(String url) {
            // Disabling the closing notification
            mIsNotificationHandled = true;
            mIsClickHandled = true; // disabling click

            //handling broadcasting manually
            MRAIDNativeFeatureHelper mrNfHelper = new MRAIDNativeFeatureHelper(BelvovikInterstitialActivity.this, mSupportedNativeFeaturesList);
            // A new helper and controller are built on every browser open, with the helper given
            // the static feature list. openBrowser also receives the instance id of this ad.
            MRAIDNativeFeatureController mrNfController = new MRAIDNativeFeatureController(BelvovikInterstitialActivity.this, mrNfHelper);
            mrNfController.openBrowser(url, interstitialInstance);

            // Both flags are set before this point, so the notifyForClosingAd call inside finish
            // finds mIsNotificationHandled true and sends nothing. This ad therefore ends without
            // a close broadcast from this class.
            if (!isFinishing()) {
                finish();
            }
        }

        @Override
        public void mraidNativeFeatureStorePicture(String url) {
            //Nothing to do
        }

        @Override
        public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
            //Nothing to do.
        }

        @Override
        public void mraidNativeFeatureCallTel(String url) {
            //Nothing to do.
        }

        @Override
        public void mraidNativeFeatureSendSms(String url) {
            //Nothing to do.
        }
    };

    private void setupAd() {

        Intent intent = getIntent();
        // The html extra is the ad content and, when the video flag is true, it is also written
        // out as vast.xml. The url extra goes to MRAIDInterstitial unchanged, and a missing string
        // extra arrives as null.
        String prepAdcontent = intent.getStringExtra("com.belvovik.mobileads.InterstitialActivity.html");
        String prepUrlContent = intent.getStringExtra("com.belvovik.mobileads.InterstitialActivity.url");
        // Defaults to 0 when the extra is missing, so such an ad broadcasts on actions like
        // com.belvovik.mobileads.InterstitialActivity.closed0.
        interstitialInstance = intent.getIntExtra("com.belvovik.mobileads.InterstitialActivity.instanceid", 0);

        final boolean isVideo = intent.getBooleanExtra("com.belvovik.mobileads.InterstitialActivity.video", false);

        // The files are written before the interstitial is constructed, and the same content and
        // video flag are passed to the constructor below.
        if(isVideo){
            prepareFiles(prepAdcontent);
        }

        // A local array with the same single feature as the static list, passed to the constructor
        // together with both listeners and the video flag.
        String[] supportedNativeFeatures = {"inlineVideo"};
        // The click listener is attached right after construction, so each interstitial built
        // after onNewIntent gets its own listener.
        mraidInterstitial = new MRAIDInterstitial(this, prepUrlContent, prepAdcontent, supportedNativeFeatures, mraidInterstitialListener, mraidNativeListener, isVideo);


        // Clicks are reported once per ad, and never after the open-browser path has run.
        mraidInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyForClickAd("com.belvovik.mobileads.InterstitialActivity.click");
            }
        });

    }

    /**
     * For example, on an ad with instance 7 the first call sends one broadcast with action
     * com.belvovik.mobileads.InterstitialActivity.closed7. Every later call on this activity sends
     * nothing, because nothing clears the flag.
     */
    private void notifyForClosingAd(String pActionName) {
        // checking if the notification was already sent
        if (!mIsNotificationHandled) {
            Intent intent = new Intent(pActionName + interstitialInstance);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            mIsNotificationHandled = true; // notification was sent
        }
    }

    /**
     * Follows the same once-only pattern as the close notice, guarded by mIsClickHandled. Two taps
     * on an ad with instance 7 send a single com.belvovik.mobileads.InterstitialActivity.click7
     * broadcast.
     */
    private void notifyForClickAd(String pActionName) {
        // checking if the notification was already sent
        if (!mIsClickHandled) {
            Intent intent = new Intent(pActionName + interstitialInstance);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            mIsClickHandled = true; // notification was sent
        }
    }

    /**
     * Writes three files into getFilesDir(). vast.xml comes from the ad content and is always
     * overwritten, so it matches the current ad. script.js is joined from
     * HTMLTemplate.javascript_parts and written only when missing. test.mp4 is passed to
     * Assets.getFileFromBase64 as an embedded Base64 literal, with false as the last argument.
     */
    private void prepareFiles(String vastInput) {
        final String fullDir = getFilesDir().getAbsolutePath();

        // VAST
        readFile(writeFile(fullDir, "vast.xml", vastInput, true));

        // Javascript
        StringBuilder builder = new StringBuilder();
        // The parts are concatenated in array order with no separator between them.
        for (String part : HTMLTemplate.javascript_parts) {
            builder.append(part);
        }
        final String jsString = builder.toString();

        // Passing false keeps an existing script.js, so the joined script is written only when the
        // file does not yet exist.
        writeFile(fullDir, "script.js", jsString, false);

        // Video
        Assets.getFileFromBase64(fullDir, "test.mp4",
                "AAAAGGZ0eXBtcDQyAAAAAG1wNDJtcDQxAAADQ21vb3YAAABsbXZoZAAAAADSe1Qk0ntUJAABX5AAAA4QAAEAAAEAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIAAAKVdHJhawAAAFx0a2hkAAAAAdJ7VCTSe1QkAAAAAQAAAAAAAA4QAAAAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAQAAAAEAAAAAAAJGVkdHMAAAAcZWxzdAAAAAAAAAABAAAOEAAAAAAAAQAAAAACDW1kaWEAAAAgbWRoZAAAAADSe1Qk0ntUJAAAYagAAAPoFccAAAAAAEBoZGxyAAAAAAAAAAB2aWRlAAAAAAAAAAAAAAAAH01haW5jb25jZXB0IFZpZGVvIE1lZGlhIEhhbmRsZXIAAAGlbWluZgAAABR2bWhkAAAAAQAAAAAAAAAAAAAAM2hkbHIAAAAAAAAAAGFsaXMAAAAAAAAAAAAAAABBbGlhcyBEYXRhIEhhbmRsZXIAAAAAJGRpbmYAAAAcZHJlZgAAAAAAAAABAAAADHVybCAAAAABAAABMnN0YmwAAACtc3RzZAAAAAAAAAABAAAAnWF2YzEAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAEAAQAEgAAABIAAAAAAAAAAEKQVZDIENvZGluZwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAY//8AAABHYXZjQwFkAB//4QArZ2QAH6wspHv/AAEAAUoMDAyAAAADAIAAABlxQAAehIAALcbfjHB2hYtEgAEABWjrc1JQ/fj4AAAAABhzdHRzAAAAAAAAAAEAAAABAAAD6AAAABRzdHNzAAAAAAAAAAEAAAABAAAADXNkdHAAAAAAAAAAABxzdHNjAAAAAAAAAAEAAAABAAAAAQAAAAEAAAAUc3RzegAAAAAAAAAZAAAAAQAAABRzdGNvAAAAAAAAAAEAABuqAAAAOnVkdGEAAAAXqVRJTQALAAAwMDowMDowMDowMAAAAA6pVFNDAAIAADI1AAAADalUU1oAAQAAMQAAGD91dWlkvnrPy5epQuiccZmUkeOvrDw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+Cjx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTA3IDc5LjE1ODAxOSwgMjAxNS8wNi8yOS0xMzoyMDo0MCAgICAgICAgIj4KIDxyZGY6UkRGIHhtbG5zOnJkZj0iaHR0cDovL3d3dy53My5vcmcvMTk5OS8wMi8yMi1yZGYtc3ludGF4LW5zIyI+CiAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgIHhtbG5zOnhtcD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wLyIKICAgIHhtbG5zOnhtcERNPSJodHRwOi8vbnMuYWRvYmUuY29tL3htcC8xLjAvRHluYW1pY01lZGlhLyIKICAgIHhtbG5zOnN0RGltPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvRGltZW5zaW9ucyMiCiAgICB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIKICAgIHhtbG5zOnN0RXZ0PSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VFdmVudCMiCiAgICB4bWxuczpzdFJlZj0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL3NUeXBlL1Jlc291cmNlUmVmIyIKICAgIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIKICAgeG1wOkNyZWF0ZURhdGU9IjIwMTUtMTEtMjVUMTQ6MDM6NDgrMDI6MDAiCiAgIHhtcDpNb2RpZnlEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6TWV0YWRhdGFEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6Q3JlYXRvclRvb2w9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgeG1wRE06dmlkZW9GcmFtZVJhdGU9IjI1LjAwMDAwMCIKICAgeG1wRE06dmlkZW9GaWVsZE9yZGVyPSJQcm9ncmVzc2l2ZSIKICAgeG1wRE06dmlkZW9QaXhlbEFzcGVjdFJhdGlvPSIxLzEiCiAgIHhtcERNOnN0YXJ0VGltZVNjYWxlPSIyNSIKICAgeG1wRE06c3RhcnRUaW1lU2FtcGxlU2l6ZT0iMSIKICAgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpiMzg3MTQ3YS0zMWE4LTQ0OWItYjdjYy1lNDliMTliM2IzYjIiCiAgIHhtcE1NOkRvY3VtZW50SUQ9IjI4MjRjZTYwLThkZGUtNzM3Yy1mOGMxLTU2ZmIwMDAwMDAzYiIKICAgeG1wTU06T3JpZ2luYWxEb2N1bWVudElEPSJ4bXAuZGlkOjk4ZWQ4YzhlLWEyNTItNDljYy1hMWU4LTI0ZjQzZTViZDNmOCIKICAgZGM6Zm9ybWF0PSJILjI2NCI+CiAgIDx4bXBETTpkdXJhdGlvbgogICAgeG1wRE06dmFsdWU9IjM2MDAiCiAgICB4bXBETTpzY2FsZT0iMS85MDAwMCIvPgogICA8eG1wRE06c3RhcnRUaW1lY29kZQogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIKICAgIHhtcERNOnRpbWVWYWx1ZT0iMDA6MDA6MDA6MDAiLz4KICAgPHhtcERNOnZpZGVvRnJhbWVTaXplCiAgICBzdERpbTp3PSIxNiIKICAgIHN0RGltOmg9IjE2IgogICAgc3REaW06dW5pdD0icGl4ZWwiLz4KICAgPHhtcERNOmFsdFRpbWVjb2RlCiAgICB4bXBETTp0aW1lVmFsdWU9IjAwOjAwOjAwOjAwIgogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIvPgogICA8eG1wTU06SGlzdG9yeT4KICAgIDxyZGY6U2VxPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0iMThiNjc4ZTItMzQxNS1iYzc1LWM5YmQtNmY2MTAwMDAwMDY4IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0iY3JlYXRlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDE6MTIrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIvPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDo3MTZiMTkwZS1kMWMwLTQxNGItYjVmZS0wZWQxZjUyNTQ3ZWYiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDI6MDgrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgICAgc3RFdnQ6Y2hhbmdlZD0iL2NvbnRlbnQiLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6MmQ4YzlhMTItMzUwNS00MWRiLTk2NDktZmQzNjUzMWMxZGQ2IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAyOjA4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZnRlciBFZmZlY3RzIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6ZDk1YWIyYWQtZGI5Ni00NzI3LWJiZjAtMGQ5ZGZjNTVlMzJiIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6YjM4NzE0N2EtMzFhOC00NDliLWI3Y2MtZTQ5YjE5YjNiM2IyIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii9tZXRhZGF0YSIvPgogICAgPC9yZGY6U2VxPgogICA8L3htcE1NOkhpc3Rvcnk+CiAgIDx4bXBNTTpEZXJpdmVkRnJvbQogICAgc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDowMTYzNWRhMC0yYmE2LTQ5NWEtYTg4Yi1jMDhkYTNiMGRkODMiCiAgICBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjAxNjM1ZGEwLTJiYTYtNDk1YS1hODhiLWMwOGRhM2IwZGQ4MyIKICAgIHN0UmVmOm9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiLz4KICAgPHhtcE1NOkluZ3JlZGllbnRzPgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaQogICAgICBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyIKICAgICAgc3RSZWY6ZnJvbVBhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjp0b1BhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjptYXNrTWFya2Vycz0iTm9uZSIvPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOkluZ3JlZGllbnRzPgogICA8eG1wTU06UGFudHJ5PgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaT4KICAgICAgPHJkZjpEZXNjcmlwdGlvbgogICAgICAgZGM6Zm9ybWF0PSJhcHBsaWNhdGlvbi92bmQuYWRvYmUuYWZ0ZXJlZmZlY3RzLmNvbXAiCiAgICAgICB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyI+CiAgICAgIDxkYzp0aXRsZT4KICAgICAgIDxyZGY6QWx0PgogICAgICAgIDxyZGY6bGkgeG1sOmxhbmc9IngtZGVmYXVsdCI+Q29tcCAxPC9yZGY6bGk+CiAgICAgICA8L3JkZjpBbHQ+CiAgICAgIDwvZGM6dGl0bGU+CiAgICAgIDwvcmRmOkRlc2NyaXB0aW9uPgogICAgIDwvcmRmOmxpPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOlBhbnRyeT4KICA8L3JkZjpEZXNjcmlwdGlvbj4KIDwvcmRmOlJERj4KPC94OnhtcG1ldGE+CiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAKPD94cGFja2V0IGVuZD0idyI/PgAAAAFtZGF0AAAAAAAAACkAAAAVZYiAQABPb/73gb8yy2Q/uAAAAAEK",
                false);
    }

    /**
     * Reads the file line by line into one string and adds '\n' after every line, so a file with
     * lines a and b returns "a\nb\n" whatever its original line endings were. Each line is also
     * logged. On an IOException it logs and returns the text read so far, which is empty if
     * opening failed.
     */
    private String readFile(File file) {
        BelvovikLog.logD(null, "--- [READ] -------------------------------------------------------");
        BelvovikLog.logD("[READ] File Full Path", file.getAbsolutePath());

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
                BelvovikLog.logD("[READ] Line", line);
            }

            br.close();
        }
        catch (IOException e) {
            BelvovikLog.logE("[READ] Error.", "For file: " + file.getAbsolutePath() + " with message: " + e.getLocalizedMessage());
        }

        return text.toString();
    }

    /**
     * Returns the File for fileDir/fileName in every case, even when creating or writing failed,
     * so the caller gets a path but no proof that the content is there. An existing file keeps its
     * content unless forceOverWrite is true, while a missing file is created and then written
     * regardless of the flag. IO errors are logged, not thrown.
     */
    private File writeFile (String fileDir, String fileName, String fileContent, boolean forceOverWrite) {
        BelvovikLog.logD(null, "--- [WRITE] ------------------------------------------------------");
        BelvovikLog.logD("[WRITE] File Dir", fileDir);
        BelvovikLog.logD("[WRITE] File Name", fileName);

        File file = new File(fileDir, fileName);

        try {
            // If file does not exists, then create it
            if (!file.exists()) {
                // createNewFile returns false without throwing if the file already exists by now.
                // The write below still runs either way.
                boolean success = file.createNewFile();
                BelvovikLog.logD("[WRITE] File Created with success?", String.valueOf(success));
            }
            else {
                BelvovikLog.logD(null, "[WRITE] File exists already.");

                if (!forceOverWrite) {
                    BelvovikLog.logD(null, "[WRITE] Will not overwrite content as it is request to only create if missing.");
                    return file;
                }
            }

            // FileWriter truncates the file before writing, so the new content replaces the old
            // rather than being appended.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(fileContent);
            bw.close();

            BelvovikLog.logD(null, "[WRITE] Finished writing.");
        }
        catch (IOException e) {
            BelvovikLog.logE("[WRITE] Error.", "For file: " + file.getAbsolutePath() + " with message: " + e.getLocalizedMessage());
        }

        return file;
    }

    /**
     * Copies a named asset into the cache directory through getFileFromAssets, reads it into a
     * byte array sized from the file length, and returns it as Base64. With DEFAULT flags the
     * Base64 output is broken into lines. If reading throws, the failure is logged and the
     * untouched array is still encoded.
     */
    private String encodeFileToString(String assetFileName) {
        //Copies the asset to the cache directory first
        File file = getFileFromAssets(assetFileName);

        // The length is cast to int, so the array size matches the file only while the length fits
        // in an int.
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try {
            new FileInputStream(file).read(bytes);
        } catch (FileNotFoundException e) {
            BelvovikLog.logE(null,"FileNotFoundException");
        } catch (IOException e) {
            BelvovikLog.logE(null,"IOException");
        }

        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Lists only the top level of the assets folder (path "") and copies the entry whose name
     * equals fileName into getCacheDir() under the same name, replacing any earlier copy. It
     * returns that File, or null when listing fails or no such asset is listed. If copying fails
     * after the output file was created, that File is still returned.
     */
    private File getFileFromAssets(String fileName) {
        File outFile = null;
        File folder = getCacheDir();
        AssetManager assets = this.getAssets();

        String[] files = null;
        try {
            files = assets.list("");
        } catch (IOException e) {
            BelvovikLog.logE("Failed to get asset file list.", e.getLocalizedMessage());
        }

        if (files != null) {
            // The loop does not stop at a match and logs every entry it skips.
            for (String filename : files) {
                BelvovikLog.logE(null,"Loop at: "+filename);

                if (filename.equals(fileName)) {
                    BelvovikLog.logE(null,"Will copy...");

                    InputStream in = null;
                    OutputStream out = null;

                    try {
                        in = assets.open(filename);
                        outFile = new File(folder, filename);
                        out = new FileOutputStream(outFile);
                        copyFile(in, out);
                        BelvovikLog.logE(null,"Copied!");
                    } catch (IOException e) {
                        BelvovikLog.logE("Failed to copy asset file: " + filename, e.getLocalizedMessage());
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                BelvovikLog.logE(null,"Exception when closing input stream!");
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                BelvovikLog.logE(null,"Exception when closing output stream!");
                            }
                        }
                    }
                }
                else{
                    BelvovikLog.logE(null,"SKIP...");
                }
            }
        }

        return outFile;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and writes only the bytes actually read, so
     * the last short chunk is not padded. For example, a 2500-byte asset goes out as chunks of
     * 1024, 1024 and 452. Neither stream is closed here; the caller closes both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
