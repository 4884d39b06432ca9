package com.valmenex.terminal.transport.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.valmenex.terminal.transport.filesystem.FileSystemTransport;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the terminal library (see SessionHandle): an S3 bucket as a file system, over
 * the AWS SDK. Keys are paths without their leading "/"; a folder is a key prefix, made as an
 * empty object ending in "/". The "s3.endpoint" system property, where set, is the S3 service
 * reached instead of AWS's.
 */
public class S3FileSystemTransport implements FileSystemTransport {

    private interface Call<T> {
        T run();
    }

    private final AmazonS3Client client;
    private final String bucket;

    public S3FileSystemTransport(AmazonS3Client client, Bucket bucket) {
        this.client = client;
        this.bucket = bucket.getName();
        String endpoint = System.getProperty("s3.endpoint");
        if (endpoint != null) {
            client.setEndpoint(endpoint);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
        }
    }

    private static <T> T call(Call<T> call) throws IOException {
        try {
            return call.run();
        } catch (AmazonClientException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String key(String path) {
        String key = path.startsWith("/") ? path.substring(1) : path;
        return key.isEmpty() || key.endsWith("/") ? key : key + "/";
    }

    @Override
    public void connect() throws IOException {
        call(() -> client.listObjectsV2(new ListObjectsV2Request().withBucketName(bucket).withMaxKeys(1)));
    }

    @Override
    public void disconnect() {
    }

    @Override
    public String getHomePath() {
        return "/";
    }

    @Override
    public String realPath(String path) {
        return java.nio.file.Paths.get("/", path).normalize().toString();
    }

    @Override
    public List<FileSystemItem> list(String path) throws IOException {
        String prefix = key(path);
        ListObjectsV2Result result = call(() -> client.listObjectsV2(new ListObjectsV2Request()
                .withBucketName(bucket).withPrefix(prefix).withDelimiter("/")));
        List<FileSystemItem> items = new ArrayList<>();
        for (String folder : result.getCommonPrefixes()) {
            String name = folder.substring(prefix.length(), folder.length() - 1);
            items.add(new FileSystemItem(name, "/" + folder.substring(0, folder.length() - 1), true, 0, 0, 0700));
        }
        for (S3ObjectSummary object : result.getObjectSummaries()) {
            if (!object.getKey().equals(prefix)) {
                items.add(new FileSystemItem(object.getKey().substring(prefix.length()), "/" + object.getKey(), false,
                        object.getSize(), object.getLastModified().getTime(), 0600));
            }
        }
        return items;
    }

    @Override
    public void mkdir(String path) throws IOException {
        call(() -> client.putObject(bucket, key(path), ""));
    }

    @Override
    public void remove(FileSystemItem item) throws IOException {
        if (item.isDirectory()) {
            for (FileSystemItem child : list(item.getPath())) {
                remove(child);
            }
        }
        String key = item.isDirectory() ? key(item.getPath()) : item.getPath().substring(1);
        call(() -> {
            client.deleteObject(bucket, key);
            return null;
        });
    }

    @Override
    public void rename(String from, String to) throws IOException {
        call(() -> client.copyObject(bucket, from.substring(1), bucket, to.substring(1)));
        call(() -> {
            client.deleteObject(bucket, from.substring(1));
            return null;
        });
    }

    @Override
    public void chmod(String path, int mode) throws IOException {
        throw new IOException("S3 objects have no modes");
    }
}
