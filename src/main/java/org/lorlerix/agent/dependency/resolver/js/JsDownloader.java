/*
 * Fills in the SHA-1 of npm packages in two ways through one shared instance. Callers queue
 * tarball downloads with addToSha1ThreadsCollection, then call runSha1ThreadCollection, which
 * digests each tarball on a four-thread pool and writes the hash into its node. enrichSha1 instead
 * walks whole trees and copies each version's dist.shasum from the registry's package document,
 * fetching each package name at most once per call. registryUrl serves both the fallback tarball
 * URLs and the documents.
 */
package org.lorlerix.agent.dependency.resolver.js;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.dto.NpmApi;
import org.lorlerix.agent.dependency.resolver.js.dto.NpmApiVersion;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.utils.logger.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;
import com.google.common.io.Resources;

/**
 * Fills in the SHA-1 of npm packages: by digesting their tarballs, or from the registry's package
 * document ("npm.registryUrl").
 */
public class JsDownloader {

    private static final Logger logger = LoggerFactory.getLogger(JsDownloader.class);
    private static final JsDownloader INSTANCE = new JsDownloader();
    private static final int THREADS = 4;

    /**
     * Filled by addToSha1ThreadsCollection and emptied by runSha1ThreadCollection.
     */
    private final List<Runnable> sha1Threads = new ArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * volatile, so a value set on one thread is seen by later reads on other threads.
     */
    private volatile String registryUrl = "https://registry.npmjs.org";

    private JsDownloader() {
    }

    public static JsDownloader getInstance() {
        return INSTANCE;
    }

    public void setRegistryUrl(String registryUrl) {
        // Dropping one trailing slash keeps the joined URLs from holding "//"; removeEnd removes a
        // single slash only.
        this.registryUrl = StringUtils.removeEnd(registryUrl, "/");
    }

    /**
     * Queues the download of the package's resolved tarball, or of its registry tarball when it
     * has no resolved URL.
     */
    public void addToSha1ThreadsCollection(DependencyInfo dependency, NpmPackageJson packageJson) {
        String url = packageJson.getResolved();
        if (StringUtils.isBlank(url)) {
            String name = packageJson.getName();
            // The tarball file name drops a scope, e.g. @scope/pkg at 1.0.0 gives
            // <registry>/@scope/pkg/-/pkg-1.0.0.tgz. An unscoped name has no slash, so lastIndexOf
            // gives -1 and the whole name is kept.
            url = registryUrl + "/" + name + "/-/" + name.substring(name.lastIndexOf('/') + 1) + "-" + packageJson.getVersion() + ".tgz";
        }
        // A final copy for the lambda to capture, since url is reassigned above.
        String tarballUrl = url;
        sha1Threads.add(() -> {
            String sha1 = digest(tarballUrl);
            // A failed download leaves whatever SHA-1 the node already had.
            if (sha1 != null) {
                dependency.setSha1(sha1);
            }
        });
    }

    /**
     * Runs the queued downloads on a few threads, waits for them and empties the queue.
     */
    public void runSha1ThreadCollection() {
        ExecutorService executor = Executors.newFixedThreadPool(THREADS);
        // The tasks are handed to the pool before the list is cleared, so clearing drops only the
        // queue's references.
        sha1Threads.forEach(executor::execute);
        sha1Threads.clear();
        executor.shutdown();
        try {
            // Waits at most ten minutes; tasks not done by then keep running on the pool's threads
            // after this returns.
            executor.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gives every node still without a SHA-1 the "dist.shasum" of its version in the registry.
     */
    public void enrichSha1(Collection<DependencyInfo> dependencies) {
        enrichSha1(dependencies, new HashMap<>());
    }

    private void enrichSha1(Collection<DependencyInfo> dependencies, Map<String, NpmApi> documents) {
        for (DependencyInfo dependency : dependencies) {
            if (StringUtils.isBlank(dependency.getSha1())) {
                // Documents are cached by group id, which holds the package name, across the whole
                // recursion.
                NpmApi document = documents.computeIfAbsent(dependency.getGroupId(), this::fetchPackageDocument);
                NpmApiVersion version = document.getVersions().get(dependency.getVersion());
                // A version missing from the document, or one without a shasum, leaves the SHA-1
                // blank and is logged at debug.
                Object shasum = version == null ? null : version.getDist().get("shasum");
                if (shasum != null) {
                    dependency.setSha1(String.valueOf(shasum));
                } else {
                    logger.debug("No shasum found for {}@{}", dependency.getGroupId(), dependency.getVersion());
                }
            }
            // Children are visited whether or not their parent needed a SHA-1.
            enrichSha1(dependency.getChildren(), documents);
        }
    }

    private NpmApi fetchPackageDocument(String name) {
        try {
            // A scoped name's slash is encoded as %2f, so @scope/pkg stays one path segment.
            return mapper.readValue(new URL(registryUrl + "/" + name.replace("/", "%2f")), NpmApi.class);
        } catch (IOException e) {
            logger.warn("Failed to read the registry document of {}: {}", name, e.getMessage());
            // The empty document is cached by computeIfAbsent like any other, so the name is not
            // fetched again during this walk.
            return new NpmApi();
        }
    }

    @SuppressWarnings("deprecation")
    private static String digest(String url) {
        try {
            // Streams the whole response through SHA-1 and returns it as lowercase hex; null tells
            // the queued task that the download failed.
            return Resources.asByteSource(new URL(url)).hash(Hashing.sha1()).toString();
        } catch (IOException e) {
            logger.warn("Failed to download {}: {}", url, e.getMessage());
            return null;
        }
    }
}
