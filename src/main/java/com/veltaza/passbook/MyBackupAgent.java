package com.veltaza.passbook;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.veltaza.passbook.db.DbHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyBackupAgent extends BackupAgent {
	
	static final String DATABASE_BACKUP_KEY = "db";
	static final int MAX_FILE_SIZE = 1000000; //larger db files are not backed up
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
		// If the old state can't be read, the timestamp stays 0 and a backup is done
		long fileModified = 0;
		
		FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
	   DataInputStream in = new DataInputStream(instream);
	
	   try {
		   try {
		       // Get the last modified timestamp from the state file
			   fileModified = in.readLong();
		   } catch (IOException e) {
		       // Unable to read state file... be safe and do a backup
			   fileModified = 0;
		   } finally {
			   in.close();
		   }
	   } catch (IOException e) {
		   return;
	   }
		
		
	   try {
		   // Back up the database only when its modification time differs from the saved one
		   long fmod = Logic.dataLastModified();
	   	       
	           if (fmod != 0 && fileModified != fmod) {	
	               // Read the entire file to back it up
	               byte[] buffer;
	               try {
	                   buffer = read(new File(LogicBackup.getDatabasePath(getApplicationContext())));
	               } catch (IOException e) {
	               	return;
	               }
	
	               // If the file has no data, don't back it up at all
	               if (buffer.length == 0) {
	               	return;
	               }
	
	               // Write this record to the backup transport
	               int len = buffer.length;
	               data.writeEntityHeader(DATABASE_BACKUP_KEY, len);
	               data.writeEntityData(buffer, len);
	           }
	         
	       // Now we update the state file with the timestamp of the file
	       // just backed up.
		   if (fmod != 0) {
			   
		       FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
		       DataOutputStream out = new DataOutputStream(outstream);
		       
			       try {
				       out.writeLong(fmod);
			       } catch (Exception e){
			    	   
			       }
			       finally{
			    	   out.close();
			       }
		   }
		       
	   } catch (IOException e) {
	   	// the backup is skipped
	   }
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
	            ParcelFileDescriptor newState) throws IOException {

	    // Iterate through the contents of backup data  
		    while (data.readNextHeader()) {    	
		        String type = data.getKey();  
		        int dataSize = data.getDataSize();  
		  
		        /* Restore the database file only if it doesn't exist yet */  
		        if (DATABASE_BACKUP_KEY.equals(type)) {  
		            if (!new File(LogicBackup.getDatabasePath(getApplicationContext())).exists()) {
			            /* Read data into a byte array */  
			            byte[] dataBuffer = new byte[dataSize];  
			            data.readEntityData(dataBuffer, 0, dataSize);
		            	
			            //ensure the folder exist
			            File folderPath = new File(LogicBackup.getDatabaseFolderPath(getApplicationContext()));
			            folderPath.mkdirs();
		            	
		            	FileOutputStream out = new FileOutputStream(LogicBackup.getDatabasePath(getApplicationContext()));
		            	out.write(dataBuffer);
		            	out.close();
		            } else {
		            	data.skipEntityData();
		            }
		        }  
		  
		        /* If the key is not recognized skip the data */  
		        else {  
		            data.skipEntityData();  
		        } 
		    }
		    
		    FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
		    DataOutputStream out = new DataOutputStream(outstream);
		    
		    DbHelper dbHelper = new DbHelper(getApplicationContext()); //upgrade the restored database to the current version
		    LogicUpdateDB.updateIfNeed(getApplicationContext(), dbHelper);
		    
		    long fileTime = Logic.dataLastModified(); //lastModified
		    
		    Logic.closeDB();
		
		    out.writeLong(fileTime);
	    	out.close();
	}
	
	private static byte[] read(File file) throws IOException {
		if (file.length() > MAX_FILE_SIZE)
	    	return new byte[0];

	    byte[] buffer = new byte[(int) file.length()];
	    InputStream ios= null;
	    try {
	        ios = new FileInputStream(file);
	        if ( ios.read(buffer) == -1 ) {
	            throw new IOException(
	                    "EOF reached while trying to read the whole file");
	        }
	    } finally { 
	        try {
	             if ( ios != null ) 
	                  ios.close();
	        } catch ( IOException e) {
	        }
	    }
	    return buffer;
	}
	
}
