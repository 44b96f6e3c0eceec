/*
 * Submits import records to the HERE batch geocoding service and turns the finished job into an
 * RCPlaceList for the listener. geocode stores the records and builds the upload text, and
 * startHereGeocoding submits it and saves the job's requestId. A Handler then polls statusCheck
 * every delay milliseconds until a terminal status sets canceled. On "completed", getResults
 * downloads the zipped output, and a background task writes it to the cache folder, unzips it,
 * parses the CSV into results keyed by record index, and merges them with the stored records in
 * createList. requestId, retrofit and csvRecords are set early in this chain and read by each
 * later step, so the steps depend on running in this order.
 */
package com.prironex.placemaker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.opencsv.CSVReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RCHereBatchGeocoding {

    /**
     * Job id taken from the start response; it forms the status and result URLs and the name of
     * the downloaded zip file.
     */
    private String requestId;
    private HereBatchGeocodingListener mListener;
    /**
     * Built in startHereGeocoding and reused by statusCheck and getResults, so those calls need a
     * job to have been started first.
     */
    private Retrofit retrofit;
    /**
     * The records passed to geocode; a record's list index is the recId sent to the service and
     * the key used to match results back in createList.
     */
    private ArrayList<ImportRecord> csvRecords;
    private Handler handler;
    /**
     * Stops the poll loop once set; only terminal statuses set it and nothing sets it back to
     * false, so it stays set for the rest of this instance's life.
     */
    private boolean canceled = false;
    /**
     * Milliseconds between status checks and before the first one: with 5000 the first check runs
     * 5 s after submission.
     */
    int delay = 5000;// polling delay

    RCHereBatchGeocoding(HereBatchGeocodingListener listener) {
        mListener = listener;
    }

    /**
     * Do batch geocoding
     */
    public void geocode(ArrayList<ImportRecord> recs) {

        csvRecords = recs;

        // The upload is a header plus one row per record, fields split by "|": two records give
        // "recId|searchText\n0|1 Main St, 12345\n1|...". Blank records are sent too, so each row's
        // recId stays equal to its index in recs.
        String strData = "recId|searchText\n";

        for (int i=0; i < recs.size(); i++) {
            ImportRecord rec = recs.get(i);
            strData += i + "|" + rec.streetAddress +", "+rec.postalCode + "\n";
        }

        startHereGeocoding(strData);

    }

    public void startHereGeocoding(String strData) {

        // Connect, read and write each wait up to one minute before the call fails into onFailure.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES);

        retrofit = new Retrofit.Builder()
                .baseUrl(RCHereEndpoint.baseUrl("https://batch.geocoder.api.here.com"))
                .client(httpClient.build())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                // Callbacks on the main thread, as Retrofit delivers them on Android, on every host.
                .callbackExecutor(RCHereEndpoint.mainThread())
                .build();

        HereBatchGeocodingStart2 service = retrofit.create(HereBatchGeocodingStart2.class);

        Map<String, String> params = new HashMap<>();

        params.put("app_id", "YOUR_HERE_APP_ID");
        params.put("app_code", "YOUR_HERE_APP_CODE");
        params.put("indelim", "%7C");
        params.put("outDelim", ",");
        params.put("action", "run");
        // parseGeocodeResults reads these four values, in this order, from columns 3 to 6 of each
        // result row.
        params.put("outcols", "latitude,longitude,displayLatitude,displayLongitude");
        params.put("outputcombined", "false");
        Call<HereBatchGeocodingStartResponse> call = service.startJob(
                RequestBody.create(MediaType.get("text/plain"), strData),
                params);
        call.enqueue(new Callback<HereBatchGeocodingStartResponse>() {
            @Override
            public void onResponse(Call<HereBatchGeocodingStartResponse> call, Response<HereBatchGeocodingStartResponse> response) {

                // A null body, such as from an HTTP error status, ends the flow here with an
                // error for the listener and no polling.
                HereBatchGeocodingStartResponse geo = response.body();
                if (geo != null) {
                    // Stored before polling starts, since every status check and the result
                    // download build their URLs from it.
                    requestId = geo.response.metaInfo.requestId;
                    if (mListener != null) {
                        mListener.batchGeocodingUIMessage("File submitted to geocoding service.");
                    }
                    System.out.println(geo);
                    RCHereBatchGeocoding.this.startPolling();
                } else if (mListener != null) {
                    mListener.batchGeocodingError("Error " + response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<HereBatchGeocodingStartResponse> call, Throwable t) {

                if (mListener != null) {
                    mListener.batchGeocodingError("Error "+t.getLocalizedMessage());
                }
            }
        });
    }

    private void startPolling() {
        // A Handler made with no Looper argument uses the calling thread's Looper; this runs in
        // the Retrofit callback on the main thread, so each poll runs there too.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (canceled == false) {
                    statusCheck();
                    // The next check is posted as soon as this one is sent, not after its reply,
                    // so checks are spaced by delay whatever the replies do; canceled set by a
                    // reply stops the loop at the next tick.
                    handler.postDelayed(this, delay);
                }

            }
        }, delay);

    }

    private void statusCheck() {

        HereBatchGeocodingStatusCheck service = retrofit.create(HereBatchGeocodingStatusCheck.class);

        // Relative path resolved against the base URL of retrofit; with requestId "abc" it becomes
        // "6.2/jobs/abc".
        String url = "6.2/jobs/"+requestId;
        Map<String, String> params = new HashMap<>();
        params.put("app_id", "YOUR_HERE_APP_ID");
        params.put("app_code", "YOUR_HERE_APP_CODE");

        Call<HereBatchGeocodingStartResponse> call = service.checkStatus(url, params);
        call.enqueue(new Callback<HereBatchGeocodingStartResponse>() {
            @Override
            public void onResponse(Call<HereBatchGeocodingStartResponse> call, Response<HereBatchGeocodingStartResponse> response) {

                // A null body or missing response is ignored, and the poll loop simply checks
                // again on its next tick.
                HereBatchGeocodingStartResponse responseData = response.body();

                if (responseData != null && responseData.response != null) {
                    System.out.println(responseData.response.status);

                    // Any status other than the three handled here is passed to the listener as
                    // its raw text. Polling stops at "completed", "failed", "cancelled" and
                    // "deleted", and continues for every other status.
                    switch (responseData.response.status) {
                        case "accepted": {
                            if (mListener != null) {
                                mListener.batchGeocodingUIMessage("File Accepted. Waiting For Job to Start.");
                            }
                            break;
                        }

                        case "running": {
                            if (mListener != null) {
                                mListener.batchGeocodingUIMessage("Geocoding job is running.");
                            }
                            break;
                        }

                        case "completed": {
                            if (mListener != null) {
                                mListener.batchGeocodingUIMessage("Batch Geocoding Completed.");
                            }
                            // getResults starts its own download; setting canceled in the same
                            // callback makes the loop's next tick end without another check.
                            RCHereBatchGeocoding.this.getResults();
                            // Stops the poll loop.
                            canceled = true;
                            break;
                        }

                        // A job that ended without a result stops the poll loop too, and its status
                        // is passed on as any other.
                        case "failed":
                        case "cancelled":
                        case "deleted":
                            canceled = true;
                            // falls through
                        default:
                            if (mListener != null) {
                                mListener.batchGeocodingUIMessage(responseData.response.status);
                            }
                            break;
                    }

                }
            }

            @Override
            public void onFailure(Call<HereBatchGeocodingStartResponse> call, Throwable t) {
                // Network failures are only printed; the loop is still running and tries again
                // after delay.
                System.out.println("Error "+t.getLocalizedMessage());
            }
        });

    }

    private void getResults() {

        HereBatchGeocodingGetResults service = retrofit.create(HereBatchGeocodingGetResults.class);

        String url = "6.2/jobs/"+requestId+"/result";
        Map<String, String> params = new HashMap<>();
        params.put("app_id", "YOUR_HERE_APP_ID");
        params.put("app_code", "YOUR_HERE_APP_CODE");

        Call<ResponseBody> call = service.getResults(url, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An HTTP error status has no body: the listener gets the error.
                if (response.body() == null) {
                    if (mListener != null) {
                        mListener.batchGeocodingError("Error " + response.code() + " " + response.message());
                    }
                    return;
                }
                System.out.println("Downloaded " + response.body().contentLength() + " bytes!");
                // Writing, unzipping and parsing run off the main thread in an AsyncTask, so
                // batchGeocodingListResult and any errors raised in this task reach the listener
                // on that worker thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        File f = writeResponseBodyToDisk(response.body());
                        // If writing the zip failed, f is null and the task ends without telling
                        // the listener.
                        if (f != null) {
                            try {
                                // unzip returns the name of the last file it extracted, which
                                // parseGeocodeResults resolves against the same cache folder.
                                String outFileName = unzip(f, getCacheDir());
                                RCHereBatchGeocoding.this.listDirectory();
                                // parseGeocodeResults reports its own errors and returns the rows
                                // read so far, so a list is still built and sent after a parse
                                // error.
                                HashMap<String, BatchGeocodeResult> geocodeResults = RCHereBatchGeocoding.this.parseGeocodeResults(outFileName);
                                RCPlaceList rcList =createList(geocodeResults);
                                if (mListener != null) {
                                    mListener.batchGeocodingListResult(rcList);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                if (mListener != null) {
                                    mListener.batchGeocodingError(e.getLocalizedMessage());
                                }
                            }
                        }
                        return null;
                    }
                }.execute();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                System.out.println("Error "+t.getLocalizedMessage());
                if (mListener != null) {
                    mListener.batchGeocodingError("Error "+t.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Builds one list item per non-blank stored record, copying the record's own fields and adding
     * coordinates only when the parsed results hold its index; otherwise the place's latitude and
     * longitude are not set here.
     */
    private RCPlaceList createList(HashMap<String, BatchGeocodeResult> geocodeResults) {

        RCPlaceList importList = new RCPlaceList();
        Date now = new Date();
        importList.setLastModifiedDate(now);
        importList.version = 1;
        // SimpleDateFormat with no pattern uses the default pattern for the default locale, so the
        // list name follows the device's locale.
        SimpleDateFormat formatter = new SimpleDateFormat();
        String dateString = formatter.format(now);
        importList.setDisplayName("Imported List "+dateString);
        ArrayList<RCListItemInfo> listItemInfoList = new ArrayList<>();

        for (int idx = 0; idx < csvRecords.size(); idx++) {
            ImportRecord rec = csvRecords.get(idx);

            // Skip blank lines
            if (rec.isEmpty() == true)
                continue;

            RCListItemInfo listItemInfo = new RCListItemInfo();
            RCPlace     place = new RCPlace();
            place.formattedAddress = rec.streetAddress;
            place.postalCode = rec.postalCode;
            place.displayName = rec.name;
            place.phoneNumber = rec.phoneNumber;
            place.notes = rec.notes;
            // Results are keyed by recId text, which geocode set to the record's index, so index 2
            // looks up "2".
            BatchGeocodeResult result = geocodeResults.get(String.valueOf(idx));
            if (result != null) {
                place.latitude = result.latitude;
                place.longitude = result.longitude;
                place.displayLatitude = result.displayLatitude;
                place.displayLongitude = result.displayLongitude;
            }
            // stopOrder comes from the index, not a count of kept items, so skipped blank records
            // leave gaps: if record 1 is blank the stops are 1, 3, 4.
            listItemInfo.stopOrder = idx + 1;
            listItemInfo.setPlace(place);
            listItemInfo.setColor(Integer.valueOf(rec.color));
            listItemInfoList.add(listItemInfo);
        }

        importList.setListItems(listItemInfoList);

        return importList;
    }

    // get temp file directory
    private File getCacheDir() {
        Context context = ContextHolder.getInstance().getApplicationContext();
        return new File(context.getCacheDir(), "PlaceMakerCache");
    }

    private File writeResponseBodyToDisk(ResponseBody body) {

        // Named after the job id, so each job writes its own zip; writing again for the same job
        // overwrites the file.
        String fileName = this.requestId +".zip";
        File path = RCHereBatchGeocoding.this.getCacheDir();
        File zipFile = new File(path,fileName);
        zipFile.getParentFile().mkdirs();

        try {
            zipFile.createNewFile();

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];

                // contentLength is -1 when the server sends no length; it is used only in the log
                // line.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(zipFile);

                while (true) {
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("Constraints", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                // The finally block closes both streams before this value is returned; a close
                // failure there is caught by the outer handler, which returns null.
                return zipFile;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Extracts every file entry of zipfile under directory, creating folders as needed, and
     * returns the name of the last file written, or null when no file entry passes the path check.
     */
    private String unzip(File zipfile, File directory) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
        String filename = null;
        try {
            ZipEntry ze = null;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zin.getNextEntry()) != null) {
                File file = new File(directory, ze.getName());
                // The canonical path resolves ".." segments and links. Entries that resolve
                // outside the cache folder are logged and skipped.
                String canonicalPath = file.getCanonicalPath();
                if (!canonicalPath.startsWith(directory.getCanonicalPath() + File.separator)) {
                    Log.d("Security Error","Filename: " + canonicalPath);
                    continue;
                }
                // A directory entry names the folder itself while a file entry needs its parent
                // folder; if that folder is missing and cannot be made, the whole unzip fails.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                    // Set after the file is closed; each file entry overwrites it, so only the
                    // last file's name is returned.
                    filename = ze.getName();
                }
            }
        } finally {
            zin.close();
        }
        return filename;
    }

    /**
     * Reads the result CSV into BatchGeocodeResult objects keyed by recId. Any exception, such as
     * a non-numeric coordinate, ends reading, goes to the listener, and leaves the map holding the
     * rows read before it.
     */
    private HashMap<String, BatchGeocodeResult> parseGeocodeResults(String filename) {

        HashMap<String, BatchGeocodeResult> record = new HashMap<String, BatchGeocodeResult>();
        try (FileReader freader = new FileReader(new File(getCacheDir(), filename)); CSVReader reader = new CSVReader(freader)) {
            int count = 0;
            String [] nextLine;
            while ((nextLine = reader.readNext()) != null) {

                // count 0 is the header row, and rows with fewer than seven columns are skipped;
                // for example "0,1,x,52.5,13.4,52.5,13.4" is read with recId "0".
                if (nextLine.length > 6 && count > 0) {
                    BatchGeocodeResult geoResult = new BatchGeocodeResult();
                    geoResult.recID = nextLine[0];
                    geoResult.latitude = Double.valueOf(nextLine[3]);
                    geoResult.longitude = Double.valueOf(nextLine[4]);
                    geoResult.displayLatitude = Double.valueOf(nextLine[5]);
                    geoResult.displayLongitude = Double.valueOf(nextLine[6]);
                    // Only rows whose second column is exactly "1" are kept; a later kept row with
                    // the same recId replaces an earlier one.
                    if (nextLine[1].equals("1")) {
                        record.put(geoResult.recID, geoResult);
                    }
                }
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.batchGeocodingError(e.getLocalizedMessage());
            }
        }

        return record;
    }

    /**
     * Lists the cache folder, parses a fixed result file from it and builds a list that is then
     * dropped; createList reads csvRecords, so geocode must have been called first.
     */
    public void test() {

        this.listDirectory();

        String filename = "result_20210123-13-40_out.txt";
        HashMap<String, BatchGeocodeResult> geocodeResults = this.parseGeocodeResults(filename);
        this.createList(geocodeResults);

    }

    private void listDirectory() {
        // log the files in the cache directory
        File path = this.getCacheDir();
        // listFiles returns null when the path is not a directory, so this relies on the cache
        // folder already existing.
        File f1[] = path.listFiles();
        Log.d("Files", "Size: "+ f1.length);
        for (int i=0; i < f1.length; i++)
        {
            Log.d("Files", "FileName:" + f1[i].getName());
        }
    }

}
