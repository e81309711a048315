/*
 * Retrofit interface with two calls. GetVersaoCorreta queries the relative path with imei and mac,
 * and Download fetches any absolute URL as a raw body.
 */
package br.com.calleria.service;

import br.com.calleria.dto.VersaoBase;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface VersaoService {

    @GET("GetVersaoCorreta")
    Call<VersaoBase> GetVersaoCorreta(@Query("imei") String imei, @Query("mac") String mac);

    @GET
    Call<ResponseBody> Download(@Url String url);

}
