/*
 * Plain stand-in of the host platform: the files attached to a record's attachment panel, kept
 * per form, record pk and panel key. An attachment is a map with at least "name" and "url" (a path
 * of the attachment file service); upload copies temporary files (temp file cache urls) into the
 * file service first.
 */
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    /** Copies of the attachments of the record's panel, in upload order (empty when none). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> attachments = ATTACHMENTS.get(key(formId, pkId, attachKey));
        if (attachments != null) {
            synchronized (attachments) {
                for (Map<String, Object> attachment : attachments) {
                    result.add(new HashMap<>(attachment));
                }
            }
        }
        return result;
    }

    /** Adds the files to the record's panel; each map gives "url" and optionally "name". */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<Map<String, Object>> panel = ATTACHMENTS.computeIfAbsent(key(formId, pkId, attachKey),
            k -> Collections.synchronizedList(new ArrayList<>()));
        for (Map<String, Object> attachment : attachments) {
            String url = (String) attachment.get("url");
            String name = attachment.get("name") != null ? attachment.get("name").toString() : new File(url).getName();
            if (url.startsWith("/tempfile/")) {
                try (InputStream in = fileService.getInputStream(url)) {
                    url = fileService.upload(new FileItem(name, null, in));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            Map<String, Object> stored = new HashMap<>(attachment);
            stored.put("name", name);
            stored.put("url", url);
            stored.putIfAbsent("uid", UUID.randomUUID().toString());
            panel.add(stored);
        }
    }

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + '|' + pkId + '|' + attachKey;
    }
}
