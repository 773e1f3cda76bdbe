/*
 * Lets an Activity pick one file and receive it as a java.io.File through a callback. pickFile
 * stores the callback and starts a picker with request code 345: below Android 10 this is the
 * app's own picker activity, opening at the last saved path, and from Android 10 on it is the
 * system document picker. The host Activity must pass its results to onActivityResult here. That
 * method turns the returned Uri into a File, copying the content into a cache folder on Android 10
 * and later, and then calls the stored callback.
 */
package nb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import kotlin.Unit;

import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.core2016.Logger;
import ru.obmeto.mocklocations.core2016.SettingsStore;
import ru.obmeto.mocklocations.ui.ChooseApkPickerActivity;

import kotlin.text.StringsKt;

public final class FilePicker {

   public static final Companion Companion = new Companion(null);
   public Files files;
   public SettingsStore prefHelper;
   private final Activity activity;
   /**
    * Set by pickFile and kept afterwards; a second pickFile before a result arrives replaces it,
    * so the result goes to the most recent callback.
    */
   private Function1<? super File, Unit> onFilePicked;

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   public FilePicker(Activity act) {
      Intrinsics.checkNotNullParameter(act, "act");
      this.activity = act;
      setPrefHelper(new SettingsStore(act));
      setFiles(new Files(act));
   }

   private final void launchLegacyPicker(String mimeType) {
      // Starts at the saved last_path, defaulting to the external storage root, and falls back to
      // that root when the saved folder no longer exists.
      File innerPath = new File(getPrefHelper().getString("last_path", Environment.getExternalStorageDirectory().getPath()));
      File startPath = !innerPath.exists() ? new File(Environment.getExternalStorageDirectory().getPath()) : innerPath;
      Intent intent = new Intent(activity, ChooseApkPickerActivity.class);
      intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
      intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
      intent.putExtra("nononsense.intent.MODE", 0);
      intent.putExtra("nononsense.intent.START_PATH", startPath.toString());
      // The MIME subtype becomes an extension filter. application/zip splits into two parts and
      // gives .zip, while a type with no slash or with two slashes adds no filter.
      List parts = StringsKt.split(mimeType, new String[]{"/"}, false, 0);
      if (parts.size() == 2) {
         intent.putExtra("filter", Intrinsics.stringPlus(".", parts.get(1)));
      }
      // Uses the same request code as launchDocumentPicker, so one check in onActivityResult
      // covers both pickers.
      activity.startActivityForResult(intent, 345);
   }

   private final void launchDocumentPicker(String mimeType) {
      Uri initialUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()));
      Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
      intent.addCategory("android.intent.category.OPENABLE");
      intent.setType(mimeType);
      intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
      activity.startActivityForResult(intent, 345);
   }

   /**
    * Below Android 10 the Uri is mapped straight to a file path, and a result flagged for multiple
    * selection yields no file. From Android 10 the Uri's content is copied into a local file
    * instead.
    */
   private final void resolvePickedFile(Intent intent) {
      File file;
      if (intent == null) {
         return;
      }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         if (intent.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false)) {
            file = null;
         } else {
            Uri data = intent.getData();
            file = data != null ? Utils.getFileForUri(data) : null;
         }
      } else {
         Uri data = intent.getData();
         if (data == null) {
            return;
         }
         File cacheDir = new File(String.valueOf(activity.getExternalCacheDir()));
         File tempDir = new File(cacheDir, "temp");
         if (tempDir.exists()) {
            // The temp folder is cleared on each Android 10+ pick, so a File given to an earlier
            // callback from this folder does not outlive the next pick.
            getFiles().deleteRecursively(tempDir);
         }
         tempDir.mkdir();
         // Only the last segment of the provider-supplied name is used, so the copy stays inside tempDir
         file = new File(tempDir, new File(getDisplayName(activity, data)).getName());
         getFiles().copyUriToFile(data, file);
      }
      // The callback runs only when a file was resolved and exists on disk; otherwise the pick
      // ends with no callback.
      if (file != null && file.exists()) {
         Logger.log("tempFile = " + file.getAbsolutePath() + ' ' + file.exists());
         if (onFilePicked == null) {
            return;
         }
         onFilePicked.invoke(file);
      }
   }

   /**
    * Reads the _display_name column of the first row. Returns null when the resolver gives no
    * cursor, and getColumnIndexOrThrow throws if the column is absent.
    */
   public final String getDisplayName(Context context, Uri uri) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(uri, "uri");
      Cursor query = context.getContentResolver().query(uri, null, null, null, null);
      String str = null;
      if (query != null) {
         query.moveToFirst();
      }
      if (query != null) {
         str = query.getString(query.getColumnIndexOrThrow("_display_name"));
      }
      if (query != null) {
         query.close();
      }
      return str;
   }

   public final Files getFiles() {
      Files files = this.files;
      if (files != null) {
         return files;
      }
      // Throws UninitializedPropertyAccessException naming mFiles when the public field is null;
      // the return after it is never reached.
      Intrinsics.throwUninitializedPropertyAccessException("mFiles");
      return null;
   }

   public final SettingsStore getPrefHelper() {
      SettingsStore settingsStore = this.prefHelper;
      if (settingsStore != null) {
         return settingsStore;
      }
      Intrinsics.throwUninitializedPropertyAccessException("mPrefHelper");
      return null;
   }

   /**
    * Nothing else calls resolvePickedFile, so without this forwarding no callback ever runs.
    */
   public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Cancelled picks and other request codes are ignored.
      if (requestCode == 345 && resultCode == Activity.RESULT_OK) {
         resolvePickedFile(intent);
      }
   }

   public final void setFiles(Files files) {
      Intrinsics.checkNotNullParameter(files, "<set-?>");
      this.files = files;
   }

   public final void setPrefHelper(SettingsStore settingsStore) {
      Intrinsics.checkNotNullParameter(settingsStore, "<set-?>");
      this.prefHelper = settingsStore;
   }

   public final void pickFile(String filter, Function1<? super File, Unit> onFilePicked) {
      Intrinsics.checkNotNullParameter(filter, "filter");
      Intrinsics.checkNotNullParameter(onFilePicked, "onFilePicked");
      this.onFilePicked = onFilePicked;
      // Android 10 is the split point here and in resolvePickedFile, so the result is read the
      // same way the picker was chosen.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         launchLegacyPicker(filter);
      } else {
         launchDocumentPicker(filter);
      }
   }
}
