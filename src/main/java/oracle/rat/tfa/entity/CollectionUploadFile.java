/*
 * Records the outcome of uploading one file to a URL, kept as a persistent value rather than as a
 * standalone entity. The constructor derives uploadStatus from exitCode through isUploaded and
 * stamps uploadDate with the current time. For equals and hashCode, identity rests on fileName
 * alone.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Persistent class for upload file statuses
 *
 */
@Persistent(version=1)
public class CollectionUploadFile {
        private String    fileName;
        private String    urlType;
        private String    urlAddress;
        private int       exitCode;
        private String    uploadStatus;
        private Date      uploadDate;
        
        /**
         * No-argument constructor for the persistence layer; it leaves every field unset,
         * including uploadStatus.
         */
        public CollectionUploadFile() { }
        
        public CollectionUploadFile(String fileName,String urlType, String urlAddress, int exitCode) {
            this.fileName             = fileName;
            this.urlType              = urlType;
            this.urlAddress           = urlAddress;
            this.exitCode             = exitCode;
            // The status is fixed here at construction, and a later setExitCode call does not
            // update it.
            if (isUploaded()) {
                this.uploadStatus = "UPLOADED";
            } else {
                this.uploadStatus = "FAILED";  
            }
            this.uploadDate           = new Date();
        }
        
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public String getFileName() {
           return this.fileName; 
        } 
        
        public void setUrlType(String urlType) {
            this.urlType = urlType;
        }
        public String getUrlType() {
           return this.urlType; 
        }
        
        public void setUrlAddress(String urlAddress) {
            this.urlAddress = urlAddress;
        }
        public String getUrlAddress() {
           return this.urlAddress; 
        }
        
        public void setExitCode(int exitCode) {
            this.exitCode= exitCode;
        }
        
        public int getExitCode() {
           return this.exitCode; 
        }
        
        public void setUploadStatus(String uploadStatus) {
            this.uploadStatus = uploadStatus;
        }
        
        public String getUploadStatus() {
           return this.uploadStatus; 
        }
                
        public void setUploadDate(Date uploadDate) {
            this.uploadDate = uploadDate;
        }
        public Date getUploadDate() {
           return this.uploadDate; 
        }
        
        /**
         * Only exit codes from 200 to 299 inclusive count as success. For example, 200 or 204
         * gives true, while 199 or 404 gives false.
         */
        public boolean isUploaded() {
            boolean rc = false;
            if (exitCode > 199 && exitCode < 300 ) {
                rc= true;
            }
            return rc;
        }
        
        @Override
        public boolean equals(Object other)
        {
            // self check
            if (this == other) {
                return true;
            } else if (! (other instanceof CollectionUploadFile)) {
              // check for null
                return false;
            }

            // cast to correct type
            CollectionUploadFile otherCUF = (CollectionUploadFile)other;
            // Two records with the same fileName are equal whatever their URL, code or status, so
            // a hash-based set holds one record per file. fileName must be non-null here and in
            // hashCode, or a NullPointerException is thrown.
            return (this.fileName.equals(otherCUF.getFileName()));
        }
        
        @Override
        public int hashCode() {
              return fileName.hashCode();
          }
}
