package mtopsdk.mtop.transform.body;

import anetwork.channel.IBodyHandler;

/**
 * mtop body handler factory
 * 
 */
public abstract class BodyHandlerFactory {

    /**
     * 创建Body处理器 bodydata为空则返回null
     */
    public abstract IBodyHandler createBodyHandler();
}
