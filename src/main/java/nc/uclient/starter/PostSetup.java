/*
 * Requests a fixed list of class files and resource files through the NC class loader after
 * pointing the client setup at a server URL taken from system properties. main can send standard
 * output to a log file, then calls doJob. doJob checks the arguments and properties, sets
 * user.home and the run mode, and installs an SSL socket factory for https. It then sets up the
 * code base, ServiceConfig, the package cache and the class loader in that order. Last, it hands
 * one of two path lists to loadResources, which can stop early once a time budget is spent.
 */
package nc.uclient.starter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.client.LocalPackageVIDCache;
import nc.bs.framework.codesync.client.NCClassLoader;
import nc.ui.sm.login.ClientInstallDirectory;

public class PostSetup {
	/**
	 * Default list passed to loadResources when uclient.isIUFO is not true. Entries ending in
	 * .class are slash-separated class file paths and come first; the entries after the marker
	 * comment are resource paths. Loading can stop partway through at the time budget, so entries
	 * near the top are the ones most sure to be requested.
	 */
	public static final String[] res = new String[] {
		"nc/vo/jcom/io/fileparse/IntellijFileReaderPool.class",
        "org/apache/commons/lang/exception/NestableRuntimeException.class",
        "nc/bs/framework/execute/commonj/impl/ExecutorManagerCommonjImpl.class",
        "org/hsqldb/util/RefCapablePropertyResourceBundle.class",
        "org/jgraph/plaf/basic/BasicGraphDropTargetListener.class",
        "nc/vo/logging/patterns/DefaultLogAttributeProvider.class",
        "org/apache/log4j/lf5/viewer/categoryexplorer/CategoryExplorerLogRecordFilter.class",
        "nc/vo/cache/ext/ElementCacheVersionMonitorFactory.class",
        "nc/ui/hr/frame/util/collection/CollectionUtil.class",
        "com/ufsoft/iufo/fmtplugin/formula/IllegalParamsException.class",
        "nc/bs/uif2/psnaccbank/validation/PsnaccbankAccountCodeUniqueValidator.class",
        "nc/itf/uap/bd/DefaultSettlecenterCacheDataProvider.class",
        "nc/vo/uapbd/netbanktemplet/NetbankTempletBDObjectAdapterFactory.class",
        "nc/vo/uap/busibean/exception/BusiBeanRuntimeException.class",
        "nc/vo/dbcache/loader/CommonDocUpdateLoadResponse.class",
        "nc/jdbc/framework/crossdb/nativejdbc/WebSphereNativeJdbcExtractor.class",
        "nc/ui/pub/beans/constenum/AbstractConstEnumFactory.class",
        "nc/md/persist/designer/converter/TransactionKindConverter.class",
        "nc/vo/wfengine/core/serializer/ElementRequiredException.class",
        "nc/bs/pub/pa/html/FormattedAlertMessageTester.class",
        "nc/vo/uap/scheduler/SchedulerException.class",
        "nc/bs/pub/filesystem/update/UploadFileSystemUpdate.class",
        "nc/vo/uap/rbac/userpassword/PasswordSecurityLevelFinder.class",
        "nc/ui/gl/datacache/GlDesktopListenerImpl.class",
        "nc/ui/hr/comp/corpcnt/action/CorpContrastDefaultCntAction.class",
        "nc/tb/util/ui/TbDesktopListenerImpl.class",
        "nc/ui/pub/beans/textfield/IUITextFieldNegativeNumShowType.class",
        "nc/ui/bd/ref/busi/CalBodyMultiCorpDefaultRefModel.class",
        "nc/ui/dbcache/gui/RefreshAndPartialDownloadCorpData.class",
        "nc/vo/ml/restreestructure/LangClassNode.class",
        "nc/ui/wfengine/designer/editors/MailPrintTempletPropertyEditor.class",
        "nc/ui/uap/rbac/editor/listtree/AbstractListTreeEditorController.class",
        "nc/ui/pub/filesystem/treetable/AbstractTreeTableModel.class",
        "org/apache/xml/dtm/ref/dom2dtm/DOM2DTMdefaultNamespaceDeclarationNode.class",
        "org/apache/xerces/impl/xs/traversers/XSDAbstractIDConstraintTraverser.class",
        "nc/bs/framework/codesync/client/LocalPackageVIDCache.class",
        
        //以下为资源文件
        "lang/simpchn/fidap/aim_dapinsubjclassec.properties",
        "lang/simpchn/36220525/36220525res.properties",
        "lang/simpchn/ccinterface/ccinterfaceres.properties",
        "lang/simpchn/prealerttype/prealerttyperes.properties",
        "lang/simpchn/3006301001/3006301001res.properties",
        "lang/simpchn/businessbill/businessbill_v55res.properties",
        "lang/simpchn/sysinit/valuelist_uap4020.properties",
        "lang/simpchn/sysinit/valuelist_uap4014.properties",
        "lang/simpchn/cubasdoc/cubasdocres.properties",
        "lang/simpchn/funcode/G001.properties",
        "lang/simpchn/common/2011_v55_templet_res.properties",
        "lang/simpchn/prealerttype/emdefaultres.properties",
        "lang/simpchn/importcategory/importcategoryres.properties",
        "lang/simpchn/3620private57/3620private57res.properties",

        "lang/simpchn/sysinit/valuelist_3670.properties",
        "lang/simpchn/sysinit/initname1014_57.properties",
        "lang/simpchn/361860105010/361860105010res.properties",
        "lang/simpchn/ftsprivatecommn/ftsprivatecommnres.properties",
        "lang/simpchn/36800101/36800101res.properties",
        "lang/simpchn/20021505.unloaded/20021505res.properties.txt.unloaded",
	   
	    "lang/simpchn/nc_hr_bm_pub/nc_hr_bm_pubres.properties",
        "lang/simpchn/sysinit/valuelist_uap6023.properties",
        "lang/simpchn/hrcpcommon/hrcpcommonres.properties",
        "lang/simpchn/funcode/6060.properties",
        "lang/simpchn/nc_bs_hrsm_alert/nc_bs_hrsm_hi_alertres.properties",
        "lang/simpchn/sysinit/valuelist_uap6009.properties",
        "lang/simpchn/nc_hr_para/lb_parpres.properties",
        "lang/simpchn/60900101/60900101res.properties",
        "lang/simpchn/60030107/60030107res.properties",
        "lang/simpchn/60230101/60230101res.properties",
        "lang/simpchn/nc_hr_para/pm_parpres.properties",
        "lang/simpchn/nc_hr_ddc_userdefine/nc_hr_ddc_userdefineres.properties",
        "lang/simpchn/60190001/60190001res.properties",
        "lang/simpchn/nc_hr_iufo_func/nc_hr_iufo_funcres.properties",
        "lang/simpchn/hrss_navigate/hrss_navigateres.properties",
        "lang/simpchn/6017010103/6017010103res.properties",
        "lang/simpchn/6021132201/6021132201res.properties",
        "lang/simpchn/hr_bs_hrsm_alert/hr_bs_hrsm_alertres.properties",
        "lang/simpchn/nc_hr_wa_alert/nc_hr_wa_alertres.properties",
        "lang/simpchn/sysinit/valuelist_uap2014.properties",
        "lang/simpchn/generalbillclientui/generalbillclientuires.properties",
        "lang/simpchn/36210140/36210140res.properties",
        "lang/simpchn/pub_billaction/actionnote.properties",
        "lang/simpchn/sysinit/valuelist_uap4003.properties",
        "lang/simpchn/prealerttype/ebankprealerttyperes.properties",
        "lang/simpchn/exceltranslate/exceltranslateres.properties",
        "lang/simpchn/40040502070201/40040502070201res.properties",
        "lang/simpchn/funcode/C120.properties",
        "lang/simpchn/sysinit/valuelist_uapC0.properties",
        "lang/simpchn/dapsystem/4090.properties",
        "lang/simpchn/pub_billstateactionconfig/SC.properties",

        "lang/simpchn/nc_scm_smart/nc_scm_smartres.properties",
        "lang/simpchn/sysinit/valuelist_uap3611.properties",
        "lang/simpchn/40270301/40270301res.properties",
        "lang/simpchn/sysinit/valuelist_uap4030.properties",
        "lang/simpchn/sysinit/valuelist_uap4034.properties",
        "lang/simpchn/bd_defused/objname_so4.properties",
        "lang/simpchn/pub_billactiongroup/400630.properties",
        "lang/simpchn/scmsocredit/SCMSOCreditres.properties",
        "lang/simpchn/socoopwithinit/socoopwithinitres.properties",
        "lang/simpchn/funcode/C110.properties",
        "lang/simpchn/tamcode112/tamcode112res.properties",
        "lang/simpchn/funcode/C140.properties",
        "lang/simpchn/sysinit/valuelist_uap3002.properties",
        "lang/simpchn/sysinit/valuelist_uap4009.properties",
        "lang/simpchn/sysinit/groupname4025.properties",
        "lang/simpchn/uffactory_hyeaa/uffactory_hyeaamulres.properties",
        "lang/simpchn/uapde_pfxx/uapde_pfxxres.properties",
        "lang/simpchn/10221803/10221803res.properties",
        "lang/simpchn/portal/IntranetMessagePortlet.properties",
        "lang/simpchn/10220102/10220102res.properties",
        "lang/simpchn/funcode/C1.properties",
        "lang/simpchn/4005vrmpub/4005vrmpubres.properties",
        "lang/simpchn/billtype/E010.properties", 

        };
    
	/**
	 * Used instead of res when uclient.isIUFO is "true" in any letter case. It has the same
	 * layout, class paths first and resource paths after, but unlike res it is package-private.
	 */
	static final String[] resIUFO = new String[]{
			"nc/vo/jcom/io/fileparse/IntellijFileReaderPool.class",
			"com/borland/dbswing/plaf/windows/WindowsJdbTableRowHeaderUI.class",
			"net/sf/cglib/transform/impl/AbstractInterceptFieldCallback.class",
			"net/sf/cglib/transform/impl/AbstractInterceptFieldCallback.class",
			"org/apache/commons/io/input/ClassLoaderObjectInputStream.class",
			"nc/bs/framework/execute/commonj/impl/ExecutorManagerCommonjImpl.class",
			"org/granite/convert/StackTraceElementConverter.class",
			"com/sun/java/swing/SwingUtilities2.class",
			"org/jfree/chart/imagemap/DynamicDriveToolTipTagFragmentGenerator.class",
			"nc/vo/logging/patterns/DefaultLogAttributeProvider.class",
			"org/apache/log4j/lf5/viewer/categoryexplorer/CategoryExplorerLogRecordFilter.class",
			"nc/vo/dap/subjclass01/InsubjclassfactorVOMappingMeta.class",
			"nc/vo/arap/workflow/config/AbstractXmlConfigurationProvider.class",
			"nc/vo/hi/pub/HRCircularlyAccessibleValueObject.class",
			"nc/ui/hr/iufo/func/function/AvgPsnCountByMonthByCurLoginDate.class",
			"nc/pub/iufo/cache/base/proxy/AppletCacheInvokeMonitor.class",
			"com/ufsoft/iufo/fmtplugin/service/base/ReportMemoryCreateSrv.class",
			"com/ufida/report/chart/property/IntervalCategoryDatasetProperty.class",
			"com/ufsoft/iufo/fmtplugin/rounddigitarea/RoundDigitAreaModelListener.class",
			"com/ufsoft/report/sysplugin/print/HeaderFooterSegmentModel.class",
			"com/ufsoft/iufo/fmtplugin/dataprocess/extend/GroupAreaBrokenOperator.class",
			"com/ufida/web/comp/tree/IWebTreeModel.class",
			"com/ufida/web/comp/excel/WebExcelColumnHeader.class",
			"nc/itf/uap/bd/DefaultSettlecenterCacheDataProvider.class",
			"com/ufsoft/iufo/i18n/dev/StringResourceBundle_en_US.class",
			"nc/vo/pub/ddc/exception/DDCBusinessRuntimeException.class",
			"com/ufida/dataset/exception/ConvertConditionTypeException.class",
			"nc/jdbc/framework/crossdb/nativejdbc/WebSphereNativeJdbcExtractor.class",
			"nc/ui/pub/beans/constenum/AbstractConstEnumFactory.class",
			"nc/vo/pub/dsmanager/validator/ParameterCaptureExistsValidator2.class",
			"nc/bs/pub/filesystem/update/UploadFileSystemUpdate.class",
			"nc/vo/uap/rbac/userpassword/PasswordSecurityLevelFinder.class",
			"nc/ui/iuforeport/businessquery/QueryBrowseDlg_HR.class",
			"nc/ui/iufo/applet/AppletContainer.class",
			"com/ufida/report/adhoc/applet/AdhocCellsPaneUIMouseActionHandler.class",
			"com/ufsoft/iufo/inputplugin/biz/formulatrace/FormulaParsedTMColTraceData.class",
			"com/ufsoft/report/checkbox/PropagatePreservingUncheckTreeCheckingMode.class",
			"nc/ui/pub/beans/textfield/IUITextFieldNegativeNumShowType.class",
			"com/ufida/zior/docking/plaf/resources/border/SquareBevelBorderResource.class",
			"nc/vo/ml/restreestructure/LangClassNode.class",
			
			"nc/ui/pub/filesystem/treetable/AbstractTreeTableModel.class",
			
			"org/apache/xerces/impl/xs/traversers/XSDAbstractIDConstraintTraverser.class",
			
			"lang/simpchn/fidap/aim_dapinsubjclassec.properties",
			"lang/simpchn/prealerttype/prealerttyperes.properties",
			"lang/simpchn/3006301001/3006301001res.properties",
			"lang/simpchn/businessbill/businessbill_v55res.properties",
			"lang/simpchn/sysinit/valuelist_uap4014.properties",
			"lang/simpchn/common/2011_v55_templet_res.properties",
			"lang/simpchn/prealerttype/emdefaultres.properties",
			"lang/simpchn/importcategory/importcategoryres.properties",
			"lang/simpchn/3620private57/3620private57res.properties",
			"lang/simpchn/sysinit/valuelist_3670.properties",
			"lang/simpchn/sysinit/initname1014_57.properties",
			"lang/simpchn/ftsprivatecommn/ftsprivatecommnres.properties",
			"lang/simpchn/20021505.unloaded/20021505res.properties.txt.unloaded",
			"lang/simpchn/nc_bs_hrsm_alert/nc_bs_hrsm_hi_alertres.properties",
			"lang/simpchn/6021132201/6021132201res.properties",
			"lang/simpchn/hr_bs_hrsm_alert/hr_bs_hrsm_alertres.properties",
			"lang/simpchn/nc_hr_wa_alert/nc_hr_wa_alertres.properties",
			"lang/simpchn/sysinit/valuelist_uap2014.properties",
			"lang/simpchn/40040502070201/40040502070201res.properties",
			"lang/simpchn/pub_billstateactionconfig/SC.properties",
			"lang/simpchn/nc_scm_smart/nc_scm_smartres.properties",
			"lang/simpchn/socoopwithinit/socoopwithinitres.properties",
			"lang/simpchn/tamcode112/tamcode112res.properties",
			"lang/simpchn/uffactory_hyeaa/uffactory_hyeaamulres.properties",
			"lang/simpchn/iufo/StringResource_zh_CN.properties",
			};
    
	
	/**
	 * Time budget in milliseconds for loadResources; 300000 ms is five minutes. It is enforced
	 * only when the uclient property is exactly "true".
	 */
	public static final long timeout = 300000; //预加载资源超时时间
	
	public static void main(String[] args) {
		PrintStream ps = null;
		FileOutputStream fout = null;

		// An unset property or any value other than "true" (ignoring case) sends output to the log
		// file.
		boolean useConsole = "true".equalsIgnoreCase(System
				.getProperty("uclient.useConsole"));
		// A relative path, so the log is created in the process's working directory and replaced
		// on each run.
		File f = new File("postSetup.log");

		if (!useConsole) {
			try {
				// If the file cannot be opened, the exception is dropped and ps stays null. Output
				// then stays on the console and the closing block below is skipped.
				fout = new FileOutputStream(f);
				ps = new PrintStream(fout);
				// Only System.out is redirected; System.err, which receives the stack trace
				// printed below, stays on the console.
				System.setOut(ps);
			} catch (FileNotFoundException e) {
			}

		}

		try {
			// Any Throwable, Errors included, is printed and ends the process with exit status 1,
			// so the closing block runs only after doJob returns normally.
			doJob(args);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}

		// ps is set only after fout was opened, so fout is non-null whenever this block runs.
		if (ps != null) {
			ps.flush();
			ps.close();
			try {
				fout.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Validates the arguments and properties, then configures the client in a fixed order:
	 * user.home and run mode, TLS, code base, ServiceConfig, package cache, class loader, and
	 * finally the preload. Required property: nc.url; optional: nc.client.location,
	 * uclient.isIUFO, and uclient, which is read in loadResources.
	 */
	private static void doJob(String[] args) throws Exception {
		// no arguments means setup as well
		if (args.length != 0 && !"setup".equals(args[0])) {
			// Any other first argument is a silent no-op. Arguments after "setup" are ignored.
			return;
		}
		String baseUrl = System.getProperty("nc.url");
		// An empty or unset nc.url prints usage and returns normally, so main does not reach
		// System.exit(1).
		if (isEmpty(baseUrl)) {
			System.out.println("Usage: PostSetup [setup]");
			System.out
					.println("  Syetm Setting: -Dnc.url=<nc_url> [-Dnc.client.location<nc_client_home>] [-Duclient=true]");
			return;
		}

		String clientHome = System.getProperty("nc.client.location");
		if (!isEmpty(clientHome)) {
			// Set before the code base and class loader are configured below, so any later read of
			// user.home in this process returns the client location.
			System.setProperty("user.home", clientHome);
		}

		System.setProperty("nc.runMode", "product"); // make sure runMode is
		// product

		URL url = new URL(baseUrl);
		// Runs before the setup calls below, so any HttpsURLConnection opened after this point
		// uses the installed factory.
		if ("https".equals(url.getProtocol())) {
			installTrustManagers();
		}

		String port = url.getPort() == -1 ? url.getProtocol().equalsIgnoreCase(
				"https") ? "443" : "80" : url.getPort() + "";
		String strCodeBase = ClientInstallDirectory.initNCCodeBase(url
				.getHost(), "", port);

		// The slash is added only when missing, so code bases C:/nc and C:/nc/ both end up as
		// C:/nc/CODE.
		String fileBase = strCodeBase;
		if (!fileBase.endsWith("/")) {
			fileBase += "/";
		}

		fileBase += "CODE";
		ServiceConfig.setFileBase(fileBase);
		ServiceConfig.setBaseHttpURL(baseUrl);

		LocalPackageVIDCache.getInstance().initPackageVIDCache(
				baseUrl + "/" + "CodeSynServlet");

		ServiceConfig.setBaseHttpURL(baseUrl);
		NCClassLoader loader = NCClassLoader.getNCClassLoader();
		
		// Same case-insensitive test as uclient.useConsole. Both branches pass classResolve as
		// false, so each entry, class paths included, is only looked up with getResource and no
		// class is defined here.
		boolean isIUFO = "true".equalsIgnoreCase(System.getProperty("uclient.isIUFO"));
		if(isIUFO){
			loadResources(loader, resIUFO, false);
		}else{
			loadResources(loader, res, false);
		}
		
		
	}

	/**
	 * True only for null or ""; a string of spaces counts as non-empty.
	 */
	public static boolean isEmpty(String str) {
		if (str == null || str.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds an SSLContext whose trust managers come from the default TrustManagerFactory
	 * algorithm. It installs that context's socket factory as the default for HttpsURLConnection
	 * in this JVM.
	 */
	public static void installTrustManagers() throws Exception {

		// Use the platform's default trust managers to validate certificate chains
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store.
		tmf.init((KeyStore) null);

		// Install the trust managers
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
		// Affects only connections created after this call; connections that already exist keep
		// their factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// Host names are checked by the platform's default host name verifier
	}

	/**
	 * Walks res in order and asks loader for each entry. Results and caught failures are
	 * discarded, so the only effect is the work the loader does per request. Time is measured from
	 * entry and checked after each entry, so one slow lookup can run past the budget before the
	 * loop stops.
	 */
	public static void loadResources(ClassLoader loader, String[] res, boolean classResolve) {
		// An exact, case-sensitive match, unlike the other flags. When it is false the whole list
		// is always walked.
		boolean needTimeout = "true".equals(System.getProperty("uclient"));
		long now = System.currentTimeMillis();
		if (classResolve) {
			for (int i = 0; i < res.length; i++) {
				String n = res[i];
				if (n.endsWith(".class")) {
					// Turns a path into a binary class name. For nc/vo/A.class, dropping the
					// six-character .class suffix gives nc/vo/A, which then becomes nc.vo.A; "/"
					// has no special meaning in the regex replaceAll uses.
					n = n.substring(0, n.length() - 6);
					n = n.replaceAll("/", ".");
					try {
						// Any failure, including ClassNotFoundException or a LinkageError, is
						// swallowed so one bad entry does not stop the rest of the list.
						loader.loadClass(n);
					} catch (Throwable e) {
						
					}
				} else {
					// Non-class entries, such as .properties paths, are only looked up, and the
					// returned URL is discarded.
					loader.getResource(res[i]);
				}

				if (needTimeout && (System.currentTimeMillis() - now) > timeout) {
					break;
				}
			}
		} else {
			for (int i = 0; i < res.length; i++) {
				// In this branch .class entries are also looked up as plain resources, so no class
				// is loaded or initialized.
				loader.getResource(res[i]);

				if (needTimeout && (System.currentTimeMillis() - now) > timeout) {
					break;
				}
			}
		}
		
	}
}
