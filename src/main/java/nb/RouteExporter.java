/*
 * exportRoutes copies three route and favourite-point folders into a raw_export staging folder and
 * zips it to export/<zipName>. It then deletes the staging folder and returns the archive with a
 * share chooser Intent. importArchive unzips into temp_unzip_folder, finds
 * raw_export/favoritepoints and raw_export/savedroutes, copies their entries into the app's
 * favoritepoints and savedroutes folders while counting them, and deletes the temp folder. Both
 * methods do all file work on the caller's thread before completing their continuation. Every
 * folder is a fixed name under getExternalFilesDir(null), so overlapping calls, even from separate
 * instances on the same context, would delete each other's files.
 */
package nb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import java.io.File;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.obmeto.mocklocations.FilesExtensionsKt;
import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.Logger;
import ru.obmeto.mocklocations.core2022.Zip;

/**
 * Zips saved routes and favourite points for sharing, and imports such archives back into app storage.
 */
public final class RouteExporter {

   public static final Companion Companion = new Companion(null);
   private final Context context;
   private final Files files;
   private final Zip zip;

   public RouteExporter(Context ct) {
      this.context = ct;
      this.files = new Files(ct);
      zip = new Zip();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   /**
    * Pairs the written archive with the chooser Intent; equals and hashCode accept null fields.
    */
   public static final class ExportResult {

      private final File file;
      private final Intent intent;

      public ExportResult(File file, Intent intent) {
         this.file = file;
         this.intent = intent;
      }

      public final File getFile() {
         return file;
      }

      public final Intent getIntent() {
         return intent;
      }

      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (!(o instanceof ExportResult)) {
            return false;
         }
         ExportResult exportResult = (ExportResult) o;
         if (!Intrinsics.areEqual(this.file, exportResult.file)) {
            return false;
         }
         return Intrinsics.areEqual(this.intent, exportResult.intent);
      }

      public int hashCode() {
         File file = this.file;
         // The result is file.hashCode() * 31 + intent.hashCode(), with 0 used for a null field.
         int hashCode = (file == null ? 0 : file.hashCode()) * 31;
         Intent intent = this.intent;
         return hashCode + (intent != null ? intent.hashCode() : 0);
      }

      public String toString() {
         return "ExportResult(file=" + this.file + ", intent=" + this.intent + ")";
      }
   }

   /**
    * Rebuilds raw_export from scratch, then copies each existing, non-empty source folder into a
    * subfolder named after the source's last path segment. Missing or empty sources leave no
    * subfolder.
    */
   private final void mergeDirs(List<? extends File> dirs) {
      if (rawExportDir().exists()) {
         files.deleteRecursively(rawExportDir());
      }
      rawExportDir().mkdir();
      for (File file : dirs) {
         if (file.exists() && (!(file.listFiles().length == 0))) {
            // Two sources whose last segments match, such as two folders ending in savedroutes,
            // land in the same raw_export/savedroutes folder, which is the name importArchive
            // later looks for.
            File target = new File(rawExportDir(), file.getName());
            target.mkdir();
            Files.copyDirectory(file.getAbsolutePath(), target.getAbsolutePath());
         }
      }
   }

   private final File exportDir() {
      // Built by string concatenation, so each call resolves getExternalFilesDir(null) again and
      // returns a fresh File for the same path.
      return new File(context.getExternalFilesDir(null) + "/export");
   }

   private final File rawExportDir() {
      return new File(context.getExternalFilesDir(null) + "/raw_export");
   }

   private final Intent createShareIntent(File file) {
      // The authority is the package name plus .provider. FileProvider throws
      // IllegalArgumentException unless a provider with that authority is declared and covers the
      // export folder.
      Uri uriForFile = FileProvider.getUriForFile(context, Intrinsics.stringPlus(context.getApplicationContext().getPackageName(), ".provider"), file);
      Intrinsics.checkNotNullExpressionValue(uriForFile, "getUriForFile(\n         …           file\n        )");
      Intent intent = new Intent();
      intent.setAction("android.intent.action.SEND");
      intent.putExtra("android.intent.extra.STREAM", uriForFile);
      intent.putExtra("android.intent.extra.TITLE", context.getString(R.string.export_file_complete));
      intent.setType("application/zip");
      // Lets the receiving app read the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return Intent.createChooser(intent, null);
   }

   private final void zipRawExport(File file) {
      // Without a staging folder nothing is zipped, yet exportRoutes still returns the archive
      // File and a share Intent for it.
      if (rawExportDir().exists()) {
         zip.zipFileAtPath(rawExportDir().getAbsolutePath(), file.getAbsolutePath());
      }
   }

   public final Object exportRoutes(final String zipName, Continuation<? super ExportResult> continuation) {
      SafeContinuation safeContinuation = new SafeContinuation(IntrinsicsKt.intercepted(continuation));

      // Export sources are the savedroutes folder in app external storage plus the saved-routes
      // and favourite-points paths that Files reports.
      final File localRoutesDir = new File(getContext().getExternalFilesDir(null) + "/savedroutes");
      File savedRoutesDir = new File(files.getSavedRoutesPath());
      File favoritesDir = new File(files.getFavoritePointsFolder());
      File[] exportDirs = {localRoutesDir, savedRoutesDir, favoritesDir};
      mergeDirs(CollectionsKt.listOf(exportDirs));
      // Removing the export folder first leaves only the new archive, so a share Intent from an
      // earlier export loses its file.
      files.deleteRecursively(exportDir());
      exportDir().mkdir();
      File exportFile = new File(exportDir(), zipName);
      // Order matters here: the staging folder is filled before zipping and deleted only
      // afterwards.
      zipRawExport(exportFile);
      files.deleteRecursively(rawExportDir());
      Intent shareIntent = createShareIntent(exportFile);
      Logger.log(Intrinsics.stringPlus("resultIntent extras = ", shareIntent == null ? null : Boxing.boxBoolean(shareIntent.hasExtra("android.intent.extra.STREAM"))));
      // Result is an inline class: a successful result is passed as the bare value
      safeContinuation.resumeWith(new ExportResult(exportFile, shareIntent));
      // resumeWith has already run, so getOrThrow returns the stored ExportResult at once instead
      // of the suspended marker.
      Object orThrow = safeContinuation.getOrThrow();
      if (orThrow == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         DebugProbesKt.probeCoroutineSuspended(continuation);
      }
      return orThrow;
   }

   public final Context getContext() {
      return this.context;
   }

   /**
    * Returns counts of imported favourite points and saved routes. The temp folder is rebuilt
    * first, so leftovers from an earlier import are not imported again.
    */
   public final Object importArchive(File file, Continuation<? super ImportResults> continuation) {
      SafeContinuation safeContinuation = new SafeContinuation(IntrinsicsKt.intercepted(continuation));

      File tempUnzipDir = new File(getContext().getExternalFilesDir(null), "temp_unzip_folder");
      files.deleteRecursively(tempUnzipDir);
      tempUnzipDir.mkdir();
      zip.unzip(file, tempUnzipDir);

      File rawExport = null;

      // Only a top-level entry named raw_export is used; any other archive content is ignored and
      // removed along with the temp folder.
      for (File entry : tempUnzipDir.listFiles()) {
         if (entry.getName().equals("raw_export")) {
            rawExport = entry;
            break;
         }
      }
      File routesSource = null;

      File favoritesSource = null;
      // Two passes over raw_export pick out favoritepoints and savedroutes. A missing one stays
      // null, and its count stays 0.
      if (rawExport != null) {
         File[] rawEntries = rawExport.listFiles();
         if (rawEntries != null) {
            for (File entry : rawEntries) {
               if (entry.getName().equals("favoritepoints")) {
                  favoritesSource = entry;
                  break;
               }
            }
         }
      }
      if (rawExport != null) {
         File[] rawEntries = rawExport.listFiles();
         if (rawEntries != null) {
            for (File entry : rawEntries) {
               if (entry.getName().equals("savedroutes")) {
                  routesSource = entry;
                  break;
               }
            }
         }
      }
      // Targets are created when absent so the copies below have a folder to land in.
      File favoritesTarget = new File(getContext().getExternalFilesDir(null), "favoritepoints");
      File routesTarget = new File(getContext().getExternalFilesDir(null), "savedroutes");
      if (!favoritesTarget.exists()) {
         favoritesTarget.mkdir();
      }
      if (!routesTarget.exists()) {
         routesTarget.mkdir();
      }
      // Mask 3 sets both bit values 1 and 2, so both counts start at 0.
      ImportResults importResults = new ImportResults(0, 0, 3, null);
      if (favoritesSource != null) {
         File[] sourceFiles = favoritesSource.listFiles();
         if (sourceFiles != null) {
            for (File entry : sourceFiles) {
               // Each top-level entry counts once, and only when copyAndRenameIfExists returns
               // true.
               if (FilesExtensionsKt.copyAndRenameIfExists(files, entry, favoritesTarget)) {
                  importResults.setImportedFavoritePointsCount(importResults.getImportedFavoritePointsCount() + 1);
               }
            }
         }
      }
      if (routesSource != null) {
         File[] sourceFiles = routesSource.listFiles();
         if (sourceFiles != null) {
            for (File entry : sourceFiles) {
               if (FilesExtensionsKt.copyAndRenameIfExists(files, entry, routesTarget)) {
                  importResults.setImportedSavedRoutesCount(importResults.getImportedSavedRoutesCount() + 1);
               }
            }
         }
      }
      // The temp folder is removed only after both categories have been copied.
      files.deleteRecursively(tempUnzipDir);
      // Result is an inline class: a successful result is passed as the bare value
      safeContinuation.resumeWith(importResults);
      // Returns the ImportResults directly, because the continuation was resumed before
      // getOrThrow.
      Object orThrow = safeContinuation.getOrThrow();
      if (orThrow == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         DebugProbesKt.probeCoroutineSuspended(continuation);
      }
      return orThrow;
   }

   /**
    * Mutable counters filled in by importArchive; equals, hashCode and toString use both counts.
    */
   public final static class ImportResults {
      private int importedFavoritePointsCount;
      private int importedSavedRoutesCount;

      public ImportResults() {
         this(0, 0, 3, null);
      }

      public ImportResults(int importedFavoritePointsCount, int importedSavedRoutesCount) {
         this.importedFavoritePointsCount = importedFavoritePointsCount;
         this.importedSavedRoutesCount = importedSavedRoutesCount;
      }

      // Default-argument constructor: each set mask bit replaces its argument with 0
      public ImportResults(int importedFavoritePointsCount, int importedSavedRoutesCount, int mask, DefaultConstructorMarker marker) {
         this((mask & 1) != 0 ? 0 : importedFavoritePointsCount, (mask & 2) != 0 ? 0 : importedSavedRoutesCount);
      }

      public final int getImportedFavoritePointsCount() {
         return this.importedFavoritePointsCount;
      }

      public final int getImportedSavedRoutesCount() {
         return this.importedSavedRoutesCount;
      }

      public final void setImportedFavoritePointsCount(int count) {
         this.importedFavoritePointsCount = count;
      }

      public final void setImportedSavedRoutesCount(int count) {
         this.importedSavedRoutesCount = count;
      }

      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (!(obj instanceof ImportResults)) {
            return false;
         }
         ImportResults importResults = (ImportResults) obj;
         return this.importedFavoritePointsCount == importResults.importedFavoritePointsCount && this.importedSavedRoutesCount == importResults.importedSavedRoutesCount;
      }

      public int hashCode() {
         // For example, 2 favourites and 5 routes give 2 * 31 + 5 = 67.
         return (this.importedFavoritePointsCount * 31) + this.importedSavedRoutesCount;
      }

      public String toString() {
         return "ImportResults(importedFavoritePointsCount=" + this.importedFavoritePointsCount + ", importedSavedRoutesCount=" + this.importedSavedRoutesCount + ")";
      }
   }
}
