package anetwork.network.cache;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * A disk cache split into named blocks, each a folder under the root with its own settings.
 */
public class BlockCache {
    private final File root;
    private final Map<String, CacheBlockConfig> blocks = new HashMap<String, CacheBlockConfig>();

    /**
     * @param rootDir folder of the cache; blank means the app's cache folder
     */
    public BlockCache(Context context, String rootDir) {
        this.root = rootDir != null && rootDir.trim().length() > 0 ? new File(rootDir) : context.getCacheDir();
    }

    /**
     * Sets up the block, or replaces the settings of an existing one.
     */
    public synchronized void setBlockConfig(CacheBlockConfig config) {
        if (config == null || config.getBlockName() == null) {
            return;
        }
        File dir = new File(root, config.getBlockName());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            TBSdkLog.w("ANet.BlockCache", "cannot create block folder " + dir);
        }
        blocks.put(config.getBlockName(), config);
    }
}
