/*
 * Persistent record that pairs a host name, which is its primary key, with a wallet password; the
 * host-only constructor leaves the password null until setWalletPass is called.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

@Entity
public class TFAWallet {
    @PrimaryKey
    private String hostName;
    private String walletPass;

    public TFAWallet() {
    }
    
    public TFAWallet(String hostname, String walletPass){
        this.hostName = hostname;
        this.walletPass = walletPass;
    }
    
    public TFAWallet(String hostname){
        this.hostName = hostname;
    }
    
    public void setWalletPass(String walletPass){
        this.walletPass = walletPass;
    }
    public String getWalletPass(){
        return walletPass; 
    }

}
