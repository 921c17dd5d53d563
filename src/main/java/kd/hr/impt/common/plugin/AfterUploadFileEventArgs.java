/*
 * Lets a plugin read the uploaded import file from the attachment file service, write a
 * replacement into a local temporary file and upload it. The expected call order is
 * getSourceFileInputStream to read, then getOutputStream, which creates the temp file and records
 * localPath, then uploadFile. uploadFile sends filename and localPath to ImportFileUtil, keeps the
 * returned info in newFileInfo and then deletes the temp file. Calling uploadFile before
 * getOutputStream passes a null localPath.
 */
package kd.hr.impt.common.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.FileUtils;

/**
 *@Description 上传导入文件后事件参数
 */
@SdkPublic(scriptName = "上传导入文件后事件")
public class AfterUploadFileEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 8418257698272259499L;

    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventArgs.class);
    /**
     * 导入文件在文件服中路径名
     */
    private String sourceFileServerUrl;
    /**
     * 源文件名称
     */
    private String filename;
    /**
     * 本地文件路径
     */
    private String localPath;

    /**
     * 上传后文件信息
     */
    private Map<String, String> newFileInfo;

    public AfterUploadFileEventArgs(final String extParams) {
        super(extParams);
    }

    public String getSourceFileServerUrl() {
        return sourceFileServerUrl;
    }

    public void setSourceFileServerUrl(String sourceFileServerUrl) {
        this.sourceFileServerUrl = sourceFileServerUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Map<String, String> getNewFileInfo() {
        return newFileInfo;
    }

    public void setNewFileInfo(Map<String, String> newFileInfo) {
        this.newFileInfo = newFileInfo;
    }

    public InputStream getSourceFileInputStream() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.getInputStream(sourceFileServerUrl);
    }

    public OutputStream getOutputStream() throws IOException {
        // Each call makes a new temp file and overwrites localPath, so only the file from the
        // latest call is uploaded and later deleted.
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        localPath = tempFile.getPath();
        // The caller owns the returned stream and must close it before uploadFile, so that all
        // written bytes reach the file being uploaded.
        return FileUtils.openOutputStream(tempFile);
    }

    public Map<String, String> uploadFile() throws IOException {
        newFileInfo = ImportFileUtil.uploadFile(filename, localPath);
        // Deletion runs only after a successful upload; if the upload throws, the temp file is
        // left and the exception propagates.
        deleteLocalFile();
        return newFileInfo;
    }

    /**
     * Never throws: a FileSystemException is logged at info level and any other Throwable at error
     * level, so uploadFile still returns the upload result.
     */
    private void deleteLocalFile(){
        try {
            ImportFileUtil.deleteLocalTempFile(localPath);
        } catch (FileSystemException e){
            LOGGER.info("file can't delete.");
        } catch (Throwable e){
            LOGGER.error(e);
        }
    }

}
