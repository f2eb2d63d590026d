// Stand-in for the fetch2 download library: a small working download manager. Requests are
// downloaded over HttpURLConnection one at a time on a single background thread, which also tells
// the observers attached for a download's id how it goes.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2core.Reason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface Fetch {

    /** Observers get every later change of the download with this id, on the download thread. */
    Fetch attachFetchObserversForDownload(int id, FetchObserver<Download>... observers);

    /** These observers hear no more of the download with this id. */
    Fetch removeFetchObserversForDownload(int id, FetchObserver<Download>... observers);

    /**
     * Queues the request and calls success with it. A download of the same id that is still
     * queued or running is kept rather than started again.
     */
    Fetch enqueue(Request request, Func<Request> success, Func<Error> failure);

    /** Stops a queued or running download, which then reports DOWNLOAD_CANCELLED. */
    Fetch cancel(int id);

    /** Stops and forgets a download and its observers, which get DOWNLOAD_REMOVED. */
    Fetch remove(int id);

    boolean isClosed();

    final class Impl implements Fetch {

        private static final int TIMEOUT_MILLIS = 15_000;
        private static final long PROGRESS_BYTES = 64 * 1024;
        private static final long PROGRESS_NANOS = 250_000_000L;

        private final ExecutorService executor;
        private final Map<Integer, Download> downloads = new HashMap<>();
        private final Map<Integer, Set<FetchObserver<Download>>> observers = new HashMap<>();

        private Impl(FetchConfiguration configuration) {
            // Runs downloads one at a time on one thread. The configuration is read only for the
            // thread's name, whereas fetch2 lets the configuration set how many downloads run in
            // parallel.
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Fetch " + configuration.namespace);
                thread.setDaemon(true);
                return thread;
            });
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Impl(configuration);
        }

        @Override
        public synchronized Fetch attachFetchObserversForDownload(int id, FetchObserver<Download>... observers) {
            this.observers.computeIfAbsent(id, key -> new LinkedHashSet<>()).addAll(Arrays.asList(observers));
            return this;
        }

        @Override
        public synchronized Fetch removeFetchObserversForDownload(int id, FetchObserver<Download>... observers) {
            Set<FetchObserver<Download>> attached = this.observers.get(id);
            if (attached != null) {
                attached.removeAll(Arrays.asList(observers));
            }
            return this;
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> success, Func<Error> failure) {
            Download download = null;
            synchronized (this) {
                Download current = downloads.get(request.getId());
                if (current == null || current.finished) {
                    download = new Download(request);
                    downloads.put(request.getId(), download);
                }
            }
            if (success != null) {
                success.call(request);
            }
            if (download != null) {
                Download queued = download;
                executor.execute(() -> run(queued));
            }
            return this;
        }

        @Override
        public synchronized Fetch cancel(int id) {
            Download download = downloads.get(id);
            if (download != null && !download.finished) {
                download.cancelled = true;
            }
            return this;
        }

        @Override
        public Fetch remove(int id) {
            Download download;
            List<FetchObserver<Download>> removed;
            synchronized (this) {
                download = downloads.remove(id);
                Set<FetchObserver<Download>> attached = observers.remove(id);
                removed = attached == null ? Collections.emptyList() : new ArrayList<>(attached);
            }
            if (download != null) {
                download.cancelled = true;
                executor.execute(() -> {
                    for (FetchObserver<Download> observer : removed) {
                        observer.onChanged(download, Reason.DOWNLOAD_REMOVED);
                    }
                });
            }
            return this;
        }

        @Override
        public boolean isClosed() {
            // Always false in this stub, which has no close method; in fetch2, isClosed turns true
            // once close has been called on the instance.
            return false;
        }

        private void run(Download download) {
            Reason end = Reason.DOWNLOAD_CANCELLED;
            if (!download.cancelled) {
                notifyObservers(download, Reason.DOWNLOAD_QUEUED);
                notifyObservers(download, Reason.DOWNLOAD_STARTED);
                end = transfer(download);
            }
            download.finished = true;
            notifyObservers(download, end);
        }

        /** Downloads into the file and says how it ended. */
        private Reason transfer(Download download) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(download.getUrl()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return fail(download, Error.HTTP_NOT_FOUND);
                }
                if (code / 100 != 2) {
                    return fail(download, Error.UNKNOWN);
                }
                download.total = connection.getContentLengthLong();
                File file = new File(download.getFile());
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                long start = System.nanoTime();
                long noticeTime = start - PROGRESS_NANOS;
                long noticeBytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (!download.cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        download.downloaded += read;
                        long now = System.nanoTime();
                        download.bytesPerSecond = download.downloaded * 1_000_000_000L / Math.max(1, now - start);
                        if (download.downloaded - noticeBytes >= PROGRESS_BYTES || now - noticeTime >= PROGRESS_NANOS) {
                            noticeBytes = download.downloaded;
                            noticeTime = now;
                            notifyObservers(download, Reason.DOWNLOAD_PROGRESS_CHANGED);
                        }
                    }
                }
                if (download.cancelled) {
                    return Reason.DOWNLOAD_CANCELLED;
                }
                if (download.downloaded == 0) {
                    return fail(download, Error.EMPTY_RESPONSE_FROM_SERVER);
                }
                if (download.total < 0) {
                    download.total = download.downloaded;
                } else if (download.total != download.downloaded) {
                    return fail(download, Error.UNKNOWN);
                }
                return Reason.DOWNLOAD_COMPLETED;
            } catch (IOException e) {
                return fail(download, errorOf(e));
            } catch (RuntimeException e) {
                return fail(download, Error.UNKNOWN);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static Reason fail(Download download, Error error) {
            download.error = error;
            return Reason.DOWNLOAD_ERROR;
        }

        private static Error errorOf(IOException e) {
            if (e instanceof SocketTimeoutException) {
                return Error.CONNECTION_TIMED_OUT;
            }
            if (e instanceof UnknownHostException || e instanceof ConnectException) {
                return Error.NO_NETWORK_CONNECTION;
            }
            String message = String.valueOf(e.getMessage());
            if (message.contains("ENOSPC") || message.contains("No space left")) {
                return Error.NO_STORAGE_SPACE;
            }
            return Error.UNKNOWN;
        }

        /** Tells the observers, unless the download has since been removed or replaced. */
        private void notifyObservers(Download download, Reason reason) {
            List<FetchObserver<Download>> current;
            synchronized (this) {
                if (downloads.get(download.getId()) != download) {
                    return;
                }
                current = new ArrayList<>(observers.getOrDefault(download.getId(), Collections.emptySet()));
            }
            for (FetchObserver<Download> observer : current) {
                observer.onChanged(download, reason);
            }
        }
    }
}
