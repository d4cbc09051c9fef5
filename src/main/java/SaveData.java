import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 
 * Record save Utility Class
 *
 */
public class SaveData {
   
    /**
     * The record holds these 64 ints followed by the 12 bagItems, written big-endian by
     * DataOutputStream: 76 ints, 304 bytes. initRecord, loadRecord and saveRecord must keep this
     * order and count.
     */
    private int levelStats[] = new int[64]; 
    private int bagItems[] = new int[12]; 
    private String recordName = "rs112"; 
    private RecordStore recordStore; 
    

     
    private void initRecord() {
       
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);        
        try {
            for(int i=0;i<64;i++) {
                dataOutputStream.writeInt(0);
            }
            for(int i=0;i<12;i++) {
                dataOutputStream.writeInt(0);
            }
            byte [] b = byteArrayOutputStream.toByteArray();
            if(recordStore.getNumRecords() == 0) {
                recordStore.addRecord(b,0,b.length); 
            }
            else {
                recordStore.setRecord(1,b,0,b.length); 
            }
        } 
        catch(Exception e) {
            System.out.println("InitRMS() error!");
        }
    }
    
 
    /**
     * Opens the store, creating it if needed, and closes it again. With no records, or with
     * forceInit 1, record 1 is written with zeros (added if the store is empty) instead of read,
     * and the arrays keep their current values.
     */
    public void loadRecord(int forceInit) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true); 
            if(recordStore.getNumRecords() == 0 || forceInit==1) {
                initRecord();               
            }
            else {
                
                // The data is expected in record 1, the first ID the store hands out.
                byte[] b = recordStore.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b); 
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for(int i=0;i<64;i++) { 
                    levelStats[i] = dataInputStream.readInt();
                }
                for(int i=0;i<12;i++) {
                    bagItems[i] = dataInputStream.readInt();
                }
            }         
            closeRecord();
        } 
        catch(Exception e) {
            System.out.println("LoadRecord() error!");
        }
    }

   
    /**
     * stats and bagItems must hold at least 64 and 12 entries. setRecord needs record 1 to exist,
     * so loadRecord must have run once before. The store is closed afterwards.
     */
    public void saveRecord(int [] stats,int []bagItems) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            
            for(int i=0;i<64;i++) {
                dataOutputStream.writeInt(stats[i]);
            }
            for(int i=0;i<12;i++) {
                dataOutputStream.writeInt(bagItems[i]);
            }
            byte [] b = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(recordName, true); 
            if(recordStore == null) {
                loadRecord(0);
                recordStore.setRecord(1,b,0,b.length); 
            }
            else {
                recordStore.setRecord(1,b,0,b.length); 
            }
            closeRecord();           
        } 
        catch(Exception e) {
            System.out.println("SaveRMS() error!");
        }
    }
    
  
    private void closeRecord() {
        try {
            recordStore.closeRecordStore();        
            recordStore = null;
        } 
        catch(Exception e) {
            System.out.println("CloseRecord() error!");
        }
    }
 
    /**
     * These return the internal arrays, so changes made by the caller show up here.
     */
    public int [] getLevelStats() { return levelStats; }
    public int [] getBagItems() { return bagItems; }
}
