package pl.lorriro.plant.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.lorriro.plant.R;
import pl.lorriro.plant.adapter.ImageAdapter;
import pl.lorriro.plant.com.RequestPhoto;
import pl.lorriro.plant.com.RequestQueueCreate;
import pl.lorriro.plant.library.SPResponse;
import pl.lorriro.plant.library.SPResult;
import pl.lorriro.plant.library.SPResultImage;
import pl.lorriro.plant.library.SPSender;
import pl.lorriro.plant.model.ImageModel;
import pl.lorriro.plant.utils.CrashLogger;

public class ActivityPhoto extends AppCompatActivity {

    FloatingActionButton fabAdd;
    FloatingActionButton fabSelect;
    Button buttonSendPhoto;
    String currentPhotoPath;
    ArrayList<ImageModel> dataModels;
    private ImageAdapter imageAdapter;
    // true - send through the background queue (RequestQueueCreate), files are kept
    // false - send directly (RequestPhoto), files are deleted after the response
    private boolean sendInBackground = true;
    private final static int MY_CAMERA_PERMISSION_CODE = 100;
    private static final String LOG_TAG = "ActivityPhoto";

    // collected errors, returned together with the result
    String lastError = "";

    // results returned to the calling activity
    ArrayList<SPResultImage> results = new ArrayList<>();

    private boolean sending = false;

    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<Intent> galleryLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        View mainView = findViewById(R.id.main);
        // Padding the root by the system bar insets keeps content out from under the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference key "preferences_background" defaults to true, which means the queue path
        // is used when it is unset.
        sendInBackground = sharedPref.getBoolean("preferences_background", true);

        // Launchers must be registered during onCreate, before the activity reaches STARTED;
        // registering later throws.
        initLaunchers();

        // Back returns the cancel result to ActivityMain
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

        ListView listView = findViewById(R.id.layPhoto);
        fabAdd = findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(view -> {
            // Without camera permission the capture is deferred to onRequestPermissionsResult,
            // which calls takePhoto on grant.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request permission from the user
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);
            } else {
                // Permission is already granted, start the camera
                takePhoto();
            }
        });

        fabSelect = findViewById(R.id.fabSelect);
        fabSelect.setOnClickListener(view -> selectPhoto());

        buttonSendPhoto = findViewById(R.id.buttonSendPhoto);
        buttonSendPhoto.setOnClickListener(view -> sendPhotos());

        dataModels = new ArrayList<>();
        // The camera app may outlive this instance (rotation, process death), so the capture path
        // and the photos not sent yet are restored, the photos from their files.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            for (String path : savedInstanceState.getStringArrayList("photoPaths")) {
                dataModels.add(new ImageModel("Zdjęcie " + (dataModels.size() + 1),
                        scaleBitmap(BitmapFactory.decodeFile(path), 300), new File(path)));
            }
            updateButtons();
        }

        imageAdapter = new ImageAdapter(dataModels, this);
        listView.setAdapter(imageAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            ImageModel dataModel = dataModels.get(position);

            Snackbar.make(view, dataModel.getCaption(), Snackbar.LENGTH_LONG)
                    .setAction("No action", null).show();
        });
    }

    private void initLaunchers() {
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        handleCameraResult();
                    }
                }
        );

        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A gallery result without data is ignored, just like a cancel.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        handleGalleryResult(result.getData());
                    }
                }
        );
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
        ArrayList<String> paths = new ArrayList<>();
        for (ImageModel model : dataModels) if (!model.isSent()) paths.add(model.getFile().getAbsolutePath());
        outState.putStringArrayList("photoPaths", paths);
    }

    private void handleCameraResult() {
        // The path is null when no capture file was created by this activity instance or the one
        // it was restored from.
        if (currentPhotoPath == null) return;
        ImageModel model;

        File f = new File(currentPhotoPath);
        // A camera app can report RESULT_OK without writing anything, so an empty or missing file
        // is rejected before decoding.
        if (!f.exists() || f.length() == 0) {
            Toast.makeText(this, "Błąd: Aparat nie zapisał zdjęcia (brak miejsca?)", Toast.LENGTH_LONG).show();
            return;
        }
        File nf = scaleJPG(f);

        if (nf != null) {
            // scaleJPG writes to a new "sized_" file, so the raw camera capture is removed to keep
            // only the scaled copy.
            if (!nf.getAbsolutePath().equals(f.getAbsolutePath())) {
                // if new file, remove old
                f.delete();
            }
            Bitmap b = BitmapFactory.decodeFile(nf.getAbsolutePath());

            // create small thumbnail, max 300px
            Bitmap bSmall = scaleBitmap(b, 300);
            model = new ImageModel(
                    "Zdjęcie " + (dataModels.size() + 1),
                    bSmall,
                    nf
            );
            dataModels.add(model);
        } else {
            Toast.makeText(this, "Błąd przetwarzania zdjęcia: " + lastError, Toast.LENGTH_LONG).show();
        }

        updateButtons();
        imageAdapter.notifyDataSetChanged();
    }

    private void handleGalleryResult(@NonNull Intent data) {
        Uri selectedImageUri = data.getData();
        if (selectedImageUri == null) return;

        try {
            Bitmap originalBitmap;
            // The stream is used up by decoding, so the EXIF copy below opens the URI a second
            // time.
            try (InputStream imageStream = getContentResolver().openInputStream(selectedImageUri)) {
                originalBitmap = BitmapFactory.decodeStream(imageStream);
            }

            if (originalBitmap != null) {
                // Skalowanie do 1200px (tak jak w scaleJPG)
                Bitmap scaledFull = scaleBitmap(originalBitmap, 1200);

                // Przygotowanie folderu
                File photosFolder = new File(getFilesDir(), "Pictures");
                if (!photosFolder.exists()) photosFolder.mkdirs();

                // The name uses a millisecond timestamp, so two picks within the same millisecond
                // would land on the same file.
                File outputFile = new File(photosFolder, "img_" + System.currentTimeMillis() + ".jpg");

                // Zapis głównego pliku (jakość 85)
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    scaledFull.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                }

                // Kopiowanie EXIF
                try (InputStream is = getContentResolver().openInputStream(selectedImageUri)) {
                    ExifInterface oldExif = new ExifInterface(is);
                    ExifInterface newExif = new ExifInterface(outputFile.getAbsolutePath());
                    copyExifAttributes(oldExif, newExif);
                    newExif.saveAttributes();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Błąd kopiowania EXIF", e);
                }

                // Tworzenie miniatury (max 300px, jak w aparacie)
                Bitmap bSmall = scaleBitmap(scaledFull, 300);

                // Dodanie do listy
                ImageModel model = new ImageModel(
                        "Zdjęcie " + (dataModels.size() + 1),
                        bSmall,
                        outputFile
                );
                dataModels.add(model);

                // Zwolnienie pamięci bitmap, które nie są używane przez miniaturę
                if (originalBitmap != scaledFull) originalBitmap.recycle();
                if (scaledFull != bSmall) scaledFull.recycle();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Błąd przetwarzania zdjęcia z galerii", e);
            Toast.makeText(this, "Nie udało się wczytać zdjęcia", Toast.LENGTH_SHORT).show();
        }

        updateButtons();
        imageAdapter.notifyDataSetChanged();
    }

    private void selectPhoto() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        galleryLauncher.launch(i);
    }

    private void takePhoto() {
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            Toast.makeText(ActivityPhoto.this, "Nie można utworzyć zdjęcia: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri photoUri = FileProvider.getUriForFile(this, "pl.lorriro.plant.fileprovider", photoFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // 1. Jawnie przekazujemy URI przez ClipData
        cameraIntent.setClipData(ClipData.newRawUri("", photoUri));

        // 2. Ustawiamy flagi uprawnień
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        cameraLauncher.launch(cameraIntent);
    }

    /**
     * Start sending images to the server.
     * - Hides Send button
     * - Start sending first image. On receive response call sendNext() until done.
     * - Finish activity. Results stored in Intent.
     */
    private void sendPhotos() {
        // Hiding the button keeps a second tap from starting another send loop while one is
        // running.
        buttonSendPhoto.setVisibility(View.GONE);
        addLog("sendPhotos", "Rozpoczynam wysyłkę zdjęć");
        sendNext();
    }

    /**
     * Loops through dataModels to find first one already not sent.
     * Call sendOne() with first model found.
     * If after loop no item is sent or being sent, finish sending.
     */
    private void sendNext() {
        boolean sent = false;
        // Models that are still sending count as unfinished, so sendFinish runs only once every
        // model is sent and none is in flight.
        for (ImageModel dataModel : dataModels) {
            // nie wysyłamy ponownie, jeśli dane jest w trakcie wysyłki lub zostało już wysłane
            if (dataModel.isSending()) {
                sent = true;
                continue;
            }
            if (!dataModel.isSent()) {
                // The model found first in list order is uploaded. Each response calls sendNext
                // again, so uploads run one at a time.
                sending = true;
                addLog("sendNext", "Rozpoczynam wysyłkę zdjęcia: " + dataModel.getFile().getAbsolutePath());
                sendOne(dataModel);
                return;
            }
        }
        if (!sent) {
            sending = false;
            sendFinish();
        }
    }

    /**
     * Send one image to the server.
     * If the model file does not exist, the model is unlocked and a message is shown.
     *
     * @param dataModel image to send
     */
    private void sendOne(ImageModel dataModel) {
        dataModel.setSending(true);
        imageAdapter.notifyDataSetChanged();

        File file = dataModel.getFile();
        // When the file is missing, sendNext is not called from here, so the loop stops at this
        // model.
        if (file != null && file.exists()) {
            SPSender sender = new SPSender(getApplicationContext());
            if (sendInBackground) {
                addLog("sendOne", "Przekazuje do wysyłki w tle");
                sender.SendRequest(new RequestQueueCreate(getApplicationContext(), file), result -> parsePhotoResponse(result, dataModel));
            } else {
                sender.SendRequest(new RequestPhoto(getApplicationContext(), file), result -> parsePhotoResponse(result, dataModel));
            }
        } else {
            // odblokowanie UI, skoro nie ma co wysyłać
            dataModel.setSending(false);
            imageAdapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "Plik nie istnieje", Toast.LENGTH_SHORT).show();
            if (dataModel.getFile() != null) {
                addLog("sendOne", dataModel.getFile().getAbsolutePath() + " nie istnieje");
            } else {
                addLog("sendOne", "Plik nie istnieje");
            }
        }
    }

    /**
     * Handle server response for single image. Runs on the UI thread.
     * - set sent and sending flags on the image model
     * - parse response items into results, with a Base64 thumbnail of the local file
     * - delete local files when not sending in background and the upload succeeded
     * - go to sendNext()
     *
     * @param result server result, null on connection problems
     * @param dataModel image the response belongs to
     */
    private void parsePhotoResponse(@Nullable SPResult result, ImageModel dataModel) {
        addLog("parsePhotoResponse", "Rozpoczynam przetwarzanie odpowiedzi z serwera");
        // The sender callback may arrive off the main thread, so all model, adapter and view
        // changes run inside runOnUiThread.
        runOnUiThread(() -> {
            // check null result, may be empty on unstable network
            if (result == null) {
                addLog("parsePhotoResponse", "Odpowiedź serwera jest null, sprawdź połączenie z internetem");
                Toast.makeText(this, "Sprawdź połączenie z internetem i spróbuj ponownie", Toast.LENGTH_LONG).show();
                dataModel.setSending(false);
                sending = false;
                imageAdapter.notifyDataSetChanged();
                buttonSendPhoto.setVisibility(View.VISIBLE);
                return;
            }
            SPResponse response = new SPResponse(result);
            Log.d(LOG_TAG, result.getResultString());
            // The model is marked sent before the error check, so a server error response is not
            // retried; sendNext moves on to the next image. Only a null result leaves the model
            // unsent for a later retry.
            dataModel.setSent(true);
            dataModel.setSending(false);
            if (!response.isError()) {

                JSONArray jsonArr = response.getJSONArrayStrict("items");

                if (jsonArr != null) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        try {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            SPResultImage resultImage = new SPResultImage();
                            resultImage.setFilename(jsonObj.optString("filename"));
                            resultImage.setUrl(jsonObj.optString("url"));
                            resultImage.setUrlThumb(jsonObj.optString("urlThumb"));
                            resultImage.setFilequeueId(jsonObj.optString("filequeueId"));

                            if (dataModel.getFile() != null) {
                                try {
                                    addLog("parsePhotoResponse", "Przetwarzam obraz: " + dataModel.getFile().getAbsolutePath());
                                    // The local file must still exist here, so deleteFiles further
                                    // down has to stay after this block.
                                    Bitmap bmp = BitmapFactory.decodeFile(dataModel.getFile().getAbsolutePath());
                                    if (bmp != null) {
                                        // 1. Stwórz miniaturkę
                                        Bitmap thumb = scaleBitmap(bmp, 120);

                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // 2. Kompresuj miniaturę (użyj jakości 60-70 dla śladowej wielkości)
                                        thumb.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                                        byte[] bytes = baos.toByteArray();

                                        // 3. Generuj string Base64 z prefiksem
                                        String data = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);

                                        // 4. Przypisz stringa do urlThumb
                                        resultImage.setUrlThumb(data);

                                        // scaleBitmap returns its input when the image already
                                        // fits, so recycling thumb as well would free bmp twice.
                                        if (thumb != bmp) {
                                            addLog("parsePhotoResponse", "Zwalniam pamięć dla miniaturki");
                                            thumb.recycle();
                                        }
                                        addLog("parsePhotoResponse", "Zwalniam pamięć dla oryginału");
                                        bmp.recycle();
                                    } else {
                                        addLog("parsePhotoResponse", "Nie mogę utworzyć pliku oryginału");
                                        resultImage.setUrlThumb("");
                                    }

                                } catch (Exception e) {
                                    addError("Błąd generowania miniaturki", e);
                                    Log.e(LOG_TAG, "Błąd generowania miniaturki Base64", e);
                                }
                            }

                            // save data from response
                            resultImage.setId(jsonObj.getString("id"));
                            resultImage.setType(jsonObj.getString("type"));

                            // save on local list
                            addLog("parsePhotoResponse", "Dodaję obrazek do listy response dla activity: " + resultImage.getFilequeueId());
                            results.add(resultImage);
                            dataModel.setSendSuccess(true);

                        } catch (JSONException e) {
                            addError("ParseResponse", e);
                        }
                    }
                }
            } else {
                addLog("parsePhotoResponse", "Odpowiedź serwera error: " + response.getError());
            }
            // Files are kept in background mode because the queue request reads them later. In
            // direct mode a successful response means the upload is done; after an error the file
            // stays on the phone.
            if (!sendInBackground && !response.isError()) {
                // file was sent, now delete it
                dataModel.deleteFiles();
            }
            // send the next photo
            sendNext();
        });
    }

    /**
     * All photos sent. Prepare data to send to Activity.
     * If any errors occurs, added to result.
     *
     */
    private void sendFinish() {
        addLog("sendFinish", "Zakończono przetwarzanie obrazów");
        JSONObject retList = new JSONObject();
        JSONArray jsData = new JSONArray();

        for (int i = 0; i < results.size(); i++) {
            JSONObject jsAdd = new JSONObject();
            try {
                jsAdd.put("id", results.get(i).getId());
                jsAdd.put("filequeueId", results.get(i).getFilequeueId());
                jsAdd.put("type", results.get(i).getType());
                jsAdd.put("url", results.get(i).getUrl());
                jsAdd.put("urlThumb", results.get(i).getUrlThumb()); // to jest base64 lub ścieżka URL
                jsAdd.put("filename", results.get(i).getFilename());
                jsAdd.put("state", results.get(i).getState());
            } catch (JSONException e) {
                addError("ERR1", e);
            }
            jsData.put(jsAdd);
        }
        try {
            retList.put("data", jsData);
            if (!lastError.isEmpty()) {
                // All errors collected by addError during the session go out as one " | "-joined
                // string under "errors". The key is left out when there were none.
                retList.put("errors", lastError);
            }
        } catch (JSONException e) {
            addError("ERR2", e);
        }

        // ROZMIAR DEBUG:
        String jsonStr = retList.toString();
        int sizeInBytes = jsonStr.getBytes(StandardCharsets.UTF_8).length;
        addLog("sendFinish", "Zwracam wynik do intent, chars=" + jsonStr.length() + ", bytes=" + sizeInBytes);

        Intent retIntent = new Intent();
        // if big data this fail
        retIntent.putExtra("result", retList.toString());
        // The result code is resultCodePhoto (100), not RESULT_OK, so ActivityMain matches on it.
        setResult(ActivityMain.resultCodePhoto, retIntent);
        finish();
    }

    /**
     * Przeskalowuje zdjęcie: 1200px (w zależności od orientacji <h> lub <w>)
     */
    private File scaleJPG(File f) {
        // EXIF is read from the camera file before a new file is written, because the new JPEG
        // from Bitmap.compress carries no EXIF. Only the tags in copyExifAttributes are carried
        // over.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(f.getAbsolutePath());
        } catch (Exception ignored) {
        }

        Bitmap srcBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (srcBitmap == null) return null;

        // scale photo
        Bitmap dstBitmap = scaleBitmap(srcBitmap, 1200);
        if (dstBitmap == null) return null;

        // Przygotowanie folderu docelowego
        File photosFolder = new File(getFilesDir(), "Pictures");
        if (!photosFolder.exists()) {
            photosFolder.mkdirs();
        }

        // Definicja nowej ścieżki
        // Używamy prefixu "sized_", aby uniknąć kolizji nazw, zachowując oryginalny f.getName()
        String newFileName = "sized_" + System.currentTimeMillis() + "_" + f.getName();

        // Upewniamy się, że rozszerzenie to .jpg, skoro kompresujemy do JPEGa
        if (!newFileName.toLowerCase().endsWith(".jpg")) {
            newFileName += ".jpg";
        }

        File newFile = new File(photosFolder, newFileName);

        // The bitmaps are recycled only after compress has written them out. EXIF is written
        // afterwards because saveAttributes rewrites the finished file.
        try (FileOutputStream out = new FileOutputStream(newFile)) {
            dstBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();

            // Zwolnienie pamięci bitmap
            srcBitmap.recycle();
            dstBitmap.recycle();

            // Transfer EXIF do nowego pliku
            if (exif != null) {
                addLog("copyExifAttributes", "Kopiowanie EXIF z " + f.getAbsolutePath() + " do " + newFile.getAbsolutePath());
                ExifInterface newExif = new ExifInterface(newFile.getAbsolutePath());
                copyExifAttributes(exif, newExif);
                newExif.saveAttributes();
            }

            return newFile; // Zwracamy nową ścieżkę

        } catch (Exception e) {
            // Any failure while writing returns null, and handleCameraResult then shows lastError
            // in a toast.
            addError("ScaleJPG", e);
            return null;
        }
    }

    // Pomocnicza metoda do porządku
    private void copyExifAttributes(ExifInterface old, ExifInterface next) {
        next.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, old.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        next.setAttribute(ExifInterface.TAG_EXIF_VERSION, old.getAttribute(ExifInterface.TAG_EXIF_VERSION));
        next.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, old.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
        next.setAttribute(ExifInterface.TAG_GPS_LATITUDE, old.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        next.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, old.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        next.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, old.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
        next.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, old.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        next.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, old.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        // The pixels are saved unrotated, so the orientation tag must go with them
        next.setAttribute(ExifInterface.TAG_ORIENTATION, old.getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    /**
     * Shrinks the bitmap so its longer side equals size and keeps the aspect ratio. For example,
     * 4000x3000 with size 1200 gives ratios 3.33 and 2.5, so it uses 3.33 and returns 1200x900.
     * Images no larger than size are returned as the same object, not a copy. On an exception it
     * returns null and records the error.
     */
    private Bitmap scaleBitmap(Bitmap srcBitmap, int size) {
        try {
            float widthRatio = (float) srcBitmap.getWidth() / size;
            float heightRatio = (float) srcBitmap.getHeight() / size;

            Bitmap dstBitmap;
            if (widthRatio > 1 || heightRatio > 1) {
                float ratio = Math.max(widthRatio, heightRatio);
                dstBitmap = Bitmap.createScaledBitmap(
                        srcBitmap,
                        (int) (srcBitmap.getWidth() / ratio),
                        (int) (srcBitmap.getHeight() / ratio),
                        false);
                Log.d(LOG_TAG, "Dest: w:" + dstBitmap.getWidth() + ", h:" + dstBitmap.getHeight());
            } else {
                dstBitmap = srcBitmap;
            }
            return dstBitmap;
        } catch (Exception e) {
            addError("ScaleBitmap", e);
            return null;
        }
    }

    /**
     * Create private inner place for new file and return empty file for camera.
     * The path is stored in currentPhotoPath.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(getFilesDir(), "Pictures");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // createTempFile adds random characters between prefix and suffix, so two shots within the
        // same second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for handleCameraResult()
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the request code matches your permission request code
        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            // If the request is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Udzielony dostęp do kamery", Toast.LENGTH_LONG).show();
                takePhoto();
            } else {
                Toast.makeText(this, "Brak dostępu do kamery", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The Send button is shown only when there is at least one image.
     */
    public void updateButtons() {
        if (!dataModels.isEmpty()) {
            buttonSendPhoto.setVisibility(View.VISIBLE);
        } else {
            buttonSendPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * When the message is null, the class name is used instead. With no exception the text is
     * "Unknown" and nothing is saved to CrashLogger.
     */
    private void addError(String txt, Exception e) {
        String txt2 = (e != null) ? e.getLocalizedMessage() : "Unknown";
        if (txt2 == null) {
            txt2 = (e != null) ? e.getClass().getSimpleName() : "Unknown";
        }
        txt += ": " + txt2;
        if (lastError.isEmpty()) {
            lastError = txt;
        } else {
            lastError += " | " + txt;
        }
        if (e != null) {
            CrashLogger.saveCrash(getApplicationContext(), e);
        }
        Log.d(LOG_TAG, txt);
    }

    /**
     * Each log line also goes to CrashLogger, so send progress is kept beyond logcat.
     */
    private void addLog(String method, String desc) {
        String txt = method + ": " + desc;
        CrashLogger.saveCrash(getApplicationContext(), txt);
        Log.d(LOG_TAG, txt);
    }

    private void goBack() {
        if (sending) return;
        Intent retIntent = new Intent();
        retIntent.putExtra("result", "ANULOWANO");
        setResult(ActivityMain.resultCodePhoto, retIntent);
        finish();
    }

}
