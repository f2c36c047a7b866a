package mtopsdk.mtop.cache;

import java.util.List;

import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * 可以对MTOP返回结果进行切分的监听器.
 */
public interface CacheResponseSplitListener extends MtopListener {

    /**
     * 切分返回数据
     *
     * @param mtopResponse
     * @return 切分数据
     */
    List<CacheSplit> onSplit(MtopResponse mtopResponse);

}
