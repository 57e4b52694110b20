/*
 * Queues the fields or navigation positions that change on a page and runs a background worker
 * that drains the queue, calls a subclass-supplied service with the drained positions, and leaves
 * the converted result in the page cache for the form to read. propertyChanged is the producer. It
 * pushes an entry through a CacheSyncOperator bound to a per-result queue key, then starts the
 * worker unless the page cache already carries the start flag. The worker loops until a drain
 * returns null, sending failures to dualException and results through serviceResult2PageCache into
 * the result key. getResultFromCache reads and removes that result, so each result is handed out
 * once.
 */
package kd.mpscmm.msbd.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.mpscmm.msbd.common.enums.CacheOperateEnum;
import kd.mpscmm.msbd.common.utils.CacheSyncOperator;

public abstract class AbstractMServiceAsyncHandler {
	
	private static final Log log = LogFactory.getLog(AbstractMServiceAsyncHandler.class);

	/**
	 * 字段队列缓存key 后缀：PROPERTY_QUEUE
	 */
	private static final String PROPERTY_QUEUE_CACHE_KEY_SUFFIX = "PROPERTY_QUEUE";
	/**
	 * 记录consumer线程的状态的key，如果有值则证明有线程运行中
	 */
	private static final String CONSUMER_START_KEY = "CONSUMER_START";
	/**
	 * Value stored under CONSUMER_START_KEY while a worker runs; propertyChanged compares against
	 * it to decide whether to start another worker.
	 */
	private static final String CONSUMER_START = "start";
	/**
	 * key-value的连接符
	 */
	private static final String KV_JOINER = "#";
	/**
	 * 线程安全cache操作类
	 */
	private CacheSyncOperator cacheOperator;

	/**
	 * 获取结果cache的key，例如QUOTATION
	 * @return
	 */
	public abstract String getResultCacheKey();

	/**
	 * 将微服务回来的数据转换为key-value缓存的形式
	 * @param serviceResult
	 * @return
	 */
	public abstract String serviceResult2PageCache(Object serviceResult);

	/**
	 * 调用微服务获取处理代价
	 * @return
	 */
	public abstract Object invokeService();

	/**
	 * 调用微服务获取处理代价
	 * @return
	 */
	public abstract Object invokeService(List<String> postionByBlueBar, Map<String, Object> paramMap);

	/**
	 * 处理异常信息，以抛出异常的方式、消息中心、日志展示等
	 * @param e
	 */
	public abstract void dualException(Exception e);

	/**
	 * 需要触发自动服务的字段
	 *
	 * @param e
	 * @param pageCache
	 */
	public void propertyChanged(PropertyChangedArgs e, IPageCache pageCache) {
		this.propertyChanged(e, pageCache, null, null);
	}

	/**
	 * 需要触发自动服务的字段
	 *
	 * @param e
	 * @param pageCache
	 */
	public void propertyChanged(PropertyChangedArgs e, IPageCache pageCache, List<String> positions, Map<String, Object> otherParam) {
		// Created only on the first call, bound to that call's page cache and to the queue key
		// derived from getResultCacheKey; later calls and the worker thread reuse this instance.
		if (cacheOperator == null) {
			cacheOperator = new CacheSyncOperator(pageCache, this.getQueueCacheKey());
		}

		// Explicit positions take precedence over the change set. Each non-blank position maps to
		// the single index 1, so writeCacheByPosition encodes it as position#1, and repeated
		// positions collapse in the map.
		if (positions != null && positions.size() > 0) {
			Map<String, List<Integer>> paramValue = new HashMap<>();

			for (String quotePosition : positions) {
				if (StringUtils.isNotEmpty(quotePosition)) {
					paramValue.put(quotePosition, Collections.singletonList(1));
				}
			}

			writeCacheByPosition(paramValue);
		} else {
			// Without positions, the changed rows come from the event; a null event, null change
			// set or empty change set queues nothing and returns before the worker check.
			List<Integer> indexList = this.getPropertyChangedIndexArray(e);
			if (indexList == null || indexList.isEmpty()) {
				return;
			}
			String propertyName = e.getProperty().getName();

			log.info("【自动服务】 pageId=" + pageCache.getPageId() + ",【" + propertyName + "】触发自动服务");

			// 3.将当前分录行号、字段名称加入缓存队列中
			writeCache(propertyName, indexList);
		}


		// The flag is read after the push, so a worker whose flag is still set is left to drain
		// the entry just pushed.
		String consumerStartCache = pageCache.getBigObject(CONSUMER_START_KEY);
		// 4.启动异步消费线程
		if (!CONSUMER_START.equals(consumerStartCache)) {
			this.startConsumer(pageCache);
		}
	}

	/**
	 * 从缓存中获取最新信息，此动作会移除缓存中的数据
	 *
	 * @return
	 */
	public String getResultFromCache(IPageCache pageCache) {
		String cacheKey = this.getResultCacheKey();
		String result = pageCache.getBigObject(cacheKey);
		// An empty result or the literal text "null" counts as no result and is left in place; a
		// real result is removed, so the next read returns null until the worker stores a new one.
		if (!StringUtils.isEmpty(result) && !result.equals("null")) {
			pageCache.removeBigObject(cacheKey);
			return result;
		}
		return null;
	}

	private String getQueueCacheKey() {
		// Example: a result key of QUOTATION gives QUOTATION_PROPERTY_QUEUE, so handlers with
		// different result keys keep separate queues in one page cache.
		return new StringBuilder().append(this.getResultCacheKey()).append("_").append(PROPERTY_QUEUE_CACHE_KEY_SUFFIX).toString();
	}

	/**
	 * 启动子线程
	 */
	private void startConsumer(IPageCache pageCache) {
		log.info("启动异步线程调用微服务：pageId=" + pageCache.getPageId());
		// The runnable is bound to a request context made for the thread pool and wrapped by
		// ThreadLifeCycleManager before it goes to the SCMC_QUOTATION pool.
		RequestContext rc = RequestContextCreator.createForThreadPool();
		Runnable runnable = new RequestContextRunnable(() -> {
			long threadStartTime = System.currentTimeMillis();
			// Set inside the worker and removed in the finally block, so a failure that escapes
			// the loop still lets the next propertyChanged start a fresh worker.
			pageCache.putBigObject(CONSUMER_START_KEY, CONSUMER_START);
			try {
				//需要从缓存中获取list，避免异步任务运行过程中，有数据往队列里写入，导致数据丢失
				String batch;
				// Each pass takes everything queued so far as one batch; the loop ends only when
				// consumeCache returns null.
				while ((batch = consumeCache()) != null) {
					Object mServiceResult = null;
					Exception mServiceException = null;
					try {
						long serviceStartTime = System.currentTimeMillis();

						// Each pass calls the service with the positions of the drained batch and an
						// empty parameter map.
						mServiceResult = this.invokeService(getBatchPositions(batch), new HashMap<>());

						log.info("pageId=" + pageCache.getPageId() + "，调用微服务耗时：" + (System.currentTimeMillis() - serviceStartTime));
					} catch (Exception e) {
						// Kept rather than rethrown, so after afterInvokeMService reports it the
						// loop goes on to later batches.
						mServiceException = e;
					}

					long cacheStartTime = System.currentTimeMillis();
					//3、缓存代价计算需要的微服务数据
					this.afterInvokeMService(pageCache, mServiceResult, mServiceException);
					log.info("pageId=" + pageCache.getPageId() + "，缓存微服务数据耗时：" + (System.currentTimeMillis() - cacheStartTime));
				}

			} finally {
				// 线程执行完成之后移除线程启动标记
				pageCache.removeBigObject(CONSUMER_START_KEY);
			}
			log.info("自动服务异步执行结束，pageId=" + pageCache.getPageId() + "，总耗时：" + (System.currentTimeMillis() - threadStartTime));
		}, rc);
		runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
		SCMCThread quotationThread = SCMCThread.get(SCMCTaskType.SCMC_QUOTATION);
		quotationThread.execute(runnable);
	}

	private void afterInvokeMService(IPageCache pageCache, Object mServiceResult, Exception mServiceException) {
		// A failed call goes to dualException and caches nothing, so an unread earlier result
		// stays in the result key.
		if (mServiceException != null) {
			log.info("自动服务调用异常 pageId=" + pageCache.getPageId() + "，key=" + getResultCacheKey(), mServiceException);

			// 处理异常信息，以抛出异常的方式、消息中心、日志展示等
			this.dualException(mServiceException);
			return;
		}

		// A null service result is skipped; a null from serviceResult2PageCache is filtered out by
		// updateResultCache, again leaving the cache untouched.
		if (mServiceResult != null) {
			log.info("获取自动服务数据： pageId=" + pageCache.getPageId() + "，result=" + mServiceResult);

			// 转换服务结果为前台样式
			updateResultCache(pageCache, serviceResult2PageCache(mServiceResult));
		}
	}

	private void updateResultCache(IPageCache pageCache, String serviceResultCacheStr) {
		// Every successful batch overwrites the single result key, so an unread earlier result is
		// replaced by the newer one.
		if (serviceResultCacheStr != null) {
			log.info("将微服务处理数据放入cache： pageId=" + pageCache.getPageId() + "，result=" + serviceResultCacheStr);

			//将结果更新到pageCache
			pageCache.putBigObject(this.getResultCacheKey(), serviceResultCacheStr);
		}
	}

	/**
	 * 消费缓存
	 * @return
	 */
	private String consumeCache() {
		// 2.拉取、删除队列数据
		return cacheOperator.doOperate(CacheOperateEnum.SPOP_ALL, null);
	}

	/**
	 * 取出批次中的位置点：队列的每个值为 position1#1$$position2#1，表头位置点为 headposition
	 * @param batch 队列内容的 JSON 数组
	 * @return 不重复的位置点
	 */
	private List<String> getBatchPositions(String batch) {
		// Splits each queued value on $$ and keeps the text before the first #, in first-seen
		// order without duplicates. Example: ["posA#1$$headposition","posA#1","qty#0,qty#2"] gives
		// [posA, headposition, qty], because a property entry's comma list keeps only its leading
		// name.
		List<String> batchPositions = new ArrayList<>(8);
		for (String value : JSON.parseArray(batch, String.class)) {
			for (String position : value.split("\\$\\$")) {
				String key = position.split(KV_JOINER)[0];
				if (!batchPositions.contains(key)) {
					batchPositions.add(key);
				}
			}
		}
		return batchPositions;
	}

	/**
	 * 写入缓存，需要保证缓存的原子性
	 * @param propertyName
	 * @param indexList
	 */
	private void writeCache(String propertyName, List<Integer> indexList) {
		long startTime = System.currentTimeMillis();

		cacheOperator.doOperate(CacheOperateEnum.SPUSH, this.joinIndex(propertyName, indexList));

		log.info("自动服务缓存字段队列耗时：" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * 写入缓存，需要保证缓存的原子性
	 * 蓝色导航位置点集合
	 *
	 * @param paramValue
	 */
	private void writeCacheByPosition(Map<String, List<Integer>> paramValue) {
		long startTime = System.currentTimeMillis();

		// The map is a HashMap, so the order of positions in the pushed value follows its
		// iteration order, not the caller's list.
		List<String> subParamValues = new ArrayList<>(paramValue.size());

		// 每个位置点格式: position#1，表头位置点为 headposition
		paramValue.forEach((key, indexList) -> {
			// The header position is pushed bare, without the #1 suffix; getBatchPositions returns
			// it unchanged.
			if ("headposition".equals(key)) {
				subParamValues.add("headposition");
			} else {
				subParamValues.add(this.joinIndex(key, indexList));
			}
		});

		// 以$$拼接: position1#1$$position2#1
		String value = String.join("$$", subParamValues);
		cacheOperator.doOperate(CacheOperateEnum.SPUSH, value);

		log.info("自动服务缓存字段队列耗时：" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * 获取属性发生变化的行集合
	 *
	 * @param e
	 * @return
	 */
	private List<Integer> getPropertyChangedIndexArray(PropertyChangedArgs e) {
		if (e == null) {
			return null;
		}
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet == null) {
			return null;
		}
		// One entry per changed row, in change-set order; a row changed twice appears twice.
		List<Integer> indexList = new ArrayList<>(changeSet.length);
		for (ChangeData changeData : changeSet) {
			indexList.add(changeData.getRowIndex());
		}
		return indexList;
	}

	/**
	 * 拼接行集合字符串
	 *
	 * @param propertyName
	 * @param indexList
	 * @return propertyName#0,propertyName#1
	 */
	private String joinIndex(String propertyName, List<Integer> indexList) {
		// Returns null for an empty index list or name; otherwise qty with rows [0, 2] becomes
		// qty#0,qty#2.
		if (indexList == null || indexList.isEmpty() || StringUtils.isEmpty(propertyName)) {
			return null;
		}
		StringJoiner joiner = new StringJoiner(String.valueOf(','), "", "");
		for (int index : indexList) {
			joiner.add(propertyName + KV_JOINER + index);
		}
		return joiner.toString();
	}
}
