// Stand-in for the Vault plug-in: registers the stand-in economy as the server's Economy service.
package standin;

import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    private final Path walletFile;

    public VaultPlugin(Path walletFile) {
        this.walletFile = walletFile;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new StandInEconomy(walletFile), this,
                ServicePriority.Normal);
    }
}
